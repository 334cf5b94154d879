package unnamed;

/**
 * Bit counts picked by the two-bit selectors of an entity update packet.
 */
final class BitWidths
{
	static final int[] definitionBits = {4, 8, 12, 16};
	static final int[] faceBits = {2, 4, 8, 14};

	private BitWidths()
	{
	}
}
