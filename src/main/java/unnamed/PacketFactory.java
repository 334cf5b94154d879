package unnamed;

final class PacketFactory
{
	private PacketFactory()
	{
	}

	/**
	 * A packet of the given type with its opcode written, shifted by the cipher's next key when
	 * there is a cipher.
	 */
	static OutgoingPacket create(ClientPacket type, PacketCipher cipher, int guard)
	{
		OutgoingPacket packet = new OutgoingPacket();
		packet.type = type;
		packet.buffer = new ByteStream(type.length < 0 ? 257 : type.length + 1);
		packet.buffer.writeByte(type.opcode + (cipher == null ? 0 : cipher.nextKey()));
		return packet;
	}
}
