package unnamed;

/**
 * Ids in order. clear only resets the count, so entries can still be read by index while the
 * list is being rebuilt over them.
 */
class IdList
{
	int[] ids = new int[64];
	int count;

	int size(int guard)
	{
		return count;
	}

	void clear(int guard)
	{
		count = 0;
	}
}
