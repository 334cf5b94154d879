package unnamed;

final class IntMath
{
	private IntMath()
	{
	}

	/**
	 * The number of bits needed to hold value; 0 for zero or less.
	 */
	static int bitLength(int value, byte guard)
	{
		return value <= 0 ? 0 : 32 - Integer.numberOfLeadingZeros(value);
	}
}
