/*
 * Builds Vorbis codebook and residue headers bit by bit and checks that Codebook and
 * ResidueDecoder read them and decode entries and vectors.
 */
package unnamed;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class VorbisDecodeTest
{
	private final byte[] out = new byte[64];
	private int bit;

	/**
	 * Writes value lowest bit first, as Vorbis packs it.
	 */
	private void put(int value, int count)
	{
		for (int i = 0; i < count; i++, bit++)
		{
			out[bit >> 3] |= (value >>> i & 1) << (bit & 7);
		}
	}

	/**
	 * Four entries with 2-bit codewords and lookup type 1 values -1.5, -0.5, 0.5, 1.5.
	 */
	private void putCodebook()
	{
		// Codebook header: sync pattern, 1 dimension, 4 entries, not ordered, not sparse, then
		// each length stored minus one in 5 bits, so every codeword is 2 bits long.
		put(0x564342, 24);
		put(1, 16);
		put(4, 24);
		put(0, 1);
		put(0, 1);
		for (int i = 0; i < 4; i++)
		{
			put(1, 5);
		}
		// Lookup type 1. The minimum packs sign, exponent 787 and mantissa 3, giving -(3 * 2^(787
		// - 788)) = -1.5. The delta is 1 * 2^0 = 1. Value bits are stored minus one (2), sequence
		// is off, and the multiplicands 0 to 3 give -1.5 + m.
		put(1, 4);
		put(0x80000000 | 787 << 21 | 3, 32);
		put(788 << 21 | 1, 32);
		put(1, 4);
		put(0, 1);
		for (int i = 0; i < 4; i++)
		{
			put(i, 2);
		}
	}

	private void putEntry(int entry)
	{
		// With all four codewords 2 bits long, entry n is its own 2-bit number, read top bit
		// first.
		put(entry >> 1, 1);
		put(entry, 1);
	}

	@Test
	void codebookFromBitsDecodesEntries()
	{
		putCodebook();
		for (int entry : new int[] {2, 0, 3, 1})
		{
			putEntry(entry);
		}
		BitReader reader = new BitReader(out);
		Codebook codebook = new Codebook(reader);

		assertArrayEquals(new float[] {0.5f}, codebook.readVector(reader));
		assertEquals(0, Codebook.readEntry(codebook, reader));
		assertEquals(3, Codebook.readEntry(codebook, reader));
		assertArrayEquals(new float[] {-0.5f}, codebook.readVector(reader));
	}

	@Test
	void orderedCodebookTakesLengthsFromRuns()
	{
		put(0x564342, 24);
		put(1, 16);
		put(4, 24);
		// Ordered: the start length is 2 (1 + 1), then 4 entries of that length are given in 3
		// bits, covering all four. Lookup type 0 leaves the values null.
		put(1, 1);
		put(1, 5);
		put(4, 3);
		put(0, 4);
		putEntry(3);
		BitReader reader = new BitReader(out);
		Codebook codebook = new Codebook(reader);

		assertArrayEquals(new int[] {2, 2, 2, 2}, codebook.codewordLengths);
		assertNull(codebook.values);
		assertEquals(3, Codebook.readEntry(codebook, reader));
	}

	@Test
	void residueDecodesVectorsIntoTarget()
	{
		putCodebook();
		// Residue header: type 1 in 16 bits, begin 0, end 4, partition size 2 stored minus one,
		// one classification, class book 0, and one cascade bit using book 0 in the first pass.
		put(1, 16);
		put(0, 24);
		put(4, 24);
		put(1, 24);
		put(0, 6);
		put(0, 8);
		put(1, 3);
		put(0, 1);
		put(0, 8);
		// A class entry comes before each two-value partition: 3, then 3 and 0 give 1.5 and -1.5;
		// 1, then 2 and 1 give 0.5 and -0.5. Every 9 is overwritten, and index 4, past end 4,
		// becomes 0.
		for (int entry : new int[] {3, 3, 0, 1, 2, 1})
		{
			putEntry(entry);
		}
		BitReader reader = new BitReader(out);
		Codebook[] books = {new Codebook(reader)};
		ResidueDecoder residue = new ResidueDecoder(reader);
		float[] target = {9f, 9f, 9f, 9f, 9f};

		residue.decodeResidue(target, 5, false, reader, books);

		assertArrayEquals(new float[] {1.5f, -1.5f, 0.5f, -0.5f, 0f}, target);
		// With the flag true, the target comes back all zeros.
		residue.decodeResidue(target, 5, true, reader, books);
		assertArrayEquals(new float[5], target);
	}
}
