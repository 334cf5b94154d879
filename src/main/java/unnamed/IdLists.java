/*
 * get reads an id by index. add appends one and doubles the array when it is full, so 64 slots
 * become 128.
 */
package unnamed;

import java.util.Arrays;

final class IdLists
{
	private IdLists()
	{
	}

	static int get(IdList list, int index, int guard)
	{
		return list.ids[index];
	}

	static void add(IdList list, int id, byte guard)
	{
		if (list.count == list.ids.length)
		{
			list.ids = Arrays.copyOf(list.ids, list.count * 2);
		}
		list.ids[list.count++] = id;
	}
}
