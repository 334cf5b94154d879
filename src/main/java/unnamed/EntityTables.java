/*
 * get goes through LinkedTable.lookup, while put writes straight into the table's entries by id.
 */
package unnamed;

final class EntityTables
{
	private EntityTables()
	{
	}

	static Object get(LinkedTable table, int id)
	{
		return LinkedTable.lookup(table, id);
	}

	static void put(LinkedTable table, Entity entity, int id)
	{
		table.entries.put(id, entity);
	}
}
