package unnamed;

/**
 * Reads a Vorbis bit stream: values are packed from the lowest bit of each byte upwards.
 */
public class BitReader
{
	final byte[] data;
	int bitPosition;

	BitReader(byte[] data)
	{
		this.data = data;
	}

	int readBits(int count, int guard)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			value |= nextBit() << i;
		}
		return value;
	}

	static int readBit(BitReader reader, byte guard)
	{
		return reader.nextBit();
	}

	private int nextBit()
	{
		int bit = data[bitPosition >> 3] >> (bitPosition & 7) & 1;
		bitPosition++;
		return bit;
	}
}
