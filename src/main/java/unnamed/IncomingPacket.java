package unnamed;

/**
 * The packet being read. length holds its byte length in the scaled form the packet code
 * multiplies back (length * -2059386119).
 */
class IncomingPacket
{
	private static final int LENGTH_SCALE = -1199120567;

	final int length;

	IncomingPacket(int length)
	{
		this.length = length * LENGTH_SCALE;
	}
}
