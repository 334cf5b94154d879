/*
 * Reads one codebook entry index from the bits and returns the values array stored at that index.
 */
package unnamed;

final class VectorDecoder
{
	private VectorDecoder()
	{
	}

	static float[] decodeVector(Codebook codebook, BitReader reader)
	{
		return codebook.values[Codebook.readEntry(codebook, reader)];
	}
}
