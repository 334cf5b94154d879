package unnamed;

/**
 * An outgoing packet type: its opcode and body length, -1 for a body whose one-byte length
 * is written first.
 */
final class ClientPacket
{
	static final ClientPacket friendAdd = new ClientPacket(11, -1);
	static final ClientPacket friendRemove = new ClientPacket(12, -1);
	static final ClientPacket ignoreAdd = new ClientPacket(13, -1);
	static final ClientPacket ignoreRemove = new ClientPacket(14, -1);
	static final ClientPacket nameOnly = new ClientPacket(15, -1);
	static final ClientPacket nameWithValue = new ClientPacket(16, -1);

	final int opcode;
	final int length;

	private ClientPacket(int opcode, int length)
	{
		this.opcode = opcode;
		this.length = length;
	}
}
