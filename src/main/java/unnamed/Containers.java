/*
 * size returns the number of entries in a NameList.
 */
package unnamed;

final class Containers
{
	private Containers()
	{
	}

	static int size(NameList list, int guard)
	{
		return list.size();
	}
}
