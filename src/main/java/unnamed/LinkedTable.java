/*
 * Maps integer ids to objects in a HashMap; lookup gives null for any id not stored.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects by id.
 */
class LinkedTable
{
	final Map<Integer, Object> entries = new HashMap<>();

	static Object lookup(LinkedTable table, int id)
	{
		return table.entries.get(id);
	}
}
