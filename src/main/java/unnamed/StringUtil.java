package unnamed;

final class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * Bytes writeString uses for text: one per character plus the terminator.
	 */
	static int encodedLength(String text, byte guard)
	{
		return text.length() + 1;
	}
}
