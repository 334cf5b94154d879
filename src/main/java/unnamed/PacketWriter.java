package unnamed;

/**
 * Holds the packets waiting to be sent, oldest first.
 */
class PacketWriter
{
	PacketCipher cipher;
	final Node queue = new Node();
	int pendingBytes;

	void queuePacket(OutgoingPacket packet, byte guard)
	{
		queue.add(packet);
		pendingBytes += packet.buffer.offset();
	}
}
