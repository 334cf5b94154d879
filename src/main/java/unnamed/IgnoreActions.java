package unnamed;

final class IgnoreActions
{
	private IgnoreActions()
	{
	}

	/**
	 * Queues an ignoreAdd packet holding the name. The ignore list itself changes when the
	 * server sends it back.
	 */
	static void addIgnore(String name, int guard)
	{
		OutgoingPacket packet = PacketFactory.create(ClientPacket.ignoreAdd, client.packetWriter.cipher, 0);
		ByteStream.writeLength(packet.buffer, StringUtil.encodedLength(name, (byte) 0), 0);
		packet.buffer.writeString(name, 0);
		client.packetWriter.queuePacket(packet, (byte) 0);
	}
}
