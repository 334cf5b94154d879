package unnamed;

/**
 * A byte buffer read and written at position. position holds the byte offset in the scaled form
 * the packet code multiplies back (position * -2108739579, see PageLoader.readEntityUpdates), so
 * it is always stored through seek.
 */
public class ByteStream
{
	private static final int POSITION_SCALE = 1172184269;

	final byte[] data;
	int position;

	ByteStream(int capacity)
	{
		this(new byte[capacity]);
	}

	ByteStream(byte[] data)
	{
		this.data = data;
	}

	int offset()
	{
		return position * -2108739579;
	}

	void seek(int offset)
	{
		position = offset * POSITION_SCALE;
	}

	void writeByte(int value)
	{
		int offset = offset();
		data[offset] = (byte) value;
		seek(offset + 1);
	}

	int readUnsignedByte()
	{
		int offset = offset();
		seek(offset + 1);
		return data[offset] & 0xff;
	}

	int readUnsignedShort()
	{
		return readUnsignedByte() << 8 | readUnsignedByte();
	}

	byte[] readBytes(int length)
	{
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
		{
			bytes[i] = (byte) readUnsignedByte();
		}
		return bytes;
	}

	/**
	 * Reads single-byte characters up to a zero byte.
	 */
	String readString()
	{
		StringBuilder text = new StringBuilder();
		for (int c = readUnsignedByte(); c != 0; c = readUnsignedByte())
		{
			text.append((char) c);
		}
		return text.toString();
	}

	/**
	 * Writes each character as one byte ('?' above 255), then a zero byte.
	 */
	void writeString(String text, int guard)
	{
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			writeByte(c < 256 ? c : '?');
		}
		writeByte(0);
	}

	void writeValue(int value, int guard)
	{
		writeByte(value);
	}

	/**
	 * Writes the one-byte body length of a variable-size packet.
	 */
	static void writeLength(ByteStream stream, int length, int guard)
	{
		stream.writeByte(length);
	}
}
