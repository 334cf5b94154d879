package unnamed;

final class FloatUnpack
{
	private FloatUnpack()
	{
	}

	/**
	 * Vorbis packed float: 21-bit mantissa, 10-bit exponent biased by 788, sign in the top bit.
	 */
	static float unpack(int packed)
	{
		int mantissa = packed & 0x1fffff;
		int exponent = (packed & 0x7fe00000) >>> 21;
		if (packed < 0)
		{
			mantissa = -mantissa;
		}
		return (float) (mantissa * Math.pow(2, exponent - 788));
	}
}
