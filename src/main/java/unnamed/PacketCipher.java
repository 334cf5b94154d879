package unnamed;

/**
 * Key stream added to outgoing opcodes (xorshift over the seed).
 */
class PacketCipher
{
	private int state;

	PacketCipher(int seed)
	{
		state = seed == 0 ? 1 : seed;
	}

	int nextKey()
	{
		state ^= state << 13;
		state ^= state >>> 17;
		state ^= state << 5;
		return state;
	}
}
