package unnamed;

/**
 * A ByteStream that can also be read bit by bit, highest bit of each byte first, between
 * startBitAccess and endBitAccess.
 */
public class BitBuffer extends ByteStream
{
	int bitPosition;

	BitBuffer(byte[] data)
	{
		super(data);
	}

	void startBitAccess(int guard)
	{
		bitPosition = offset() * 8;
	}

	int readBits(int count, int guard)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int bit = data[bitPosition >> 3] >> (7 - (bitPosition & 7)) & 1;
			value = value << 1 | bit;
			bitPosition++;
		}
		return value;
	}

	/**
	 * Bits left before the end of a packet of length bytes.
	 */
	int bitsRemaining(int length, int guard)
	{
		return length * 8 - bitPosition;
	}

	/**
	 * Moves position to the first whole byte after the bits read.
	 */
	void endBitAccess(int guard)
	{
		seek((bitPosition + 7) / 8);
	}
}
