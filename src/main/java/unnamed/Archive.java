package unnamed;

/**
 * Files read from one blob: a two-byte count, then each file as a two-byte length and its bytes.
 */
class Archive
{
	final byte[][] files;

	Archive()
	{
		files = new byte[0][];
	}

	Archive(ByteStream stream)
	{
		files = new byte[stream.readUnsignedShort()][];
		for (int i = 0; i < files.length; i++)
		{
			files[i] = stream.readBytes(stream.readUnsignedShort());
		}
	}
}
