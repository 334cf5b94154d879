package net.runelite.client.headless;

import net.runelite.api.Client;
import net.runelite.api.HashTable;
import net.runelite.api.WidgetNode;

/**
 * Checks on open interfaces.
 */
final class Interfaces
{
	private Interfaces()
	{
	}

	/** Whether the group is the top-level interface or open in the component
	 *  table. */
	static boolean mounted(Client c, int group)
	{
		if (group == c.getTopLevelInterfaceId())
		{
			return true;
		}
		HashTable<WidgetNode> open = c.getComponentTable();
		// Without a table, only the top-level check can succeed.
		if (open == null)
		{
			return false;
		}
		for (WidgetNode n : open)
		{
			// Entries are matched on id alone; null entries are skipped.
			if (n != null && n.getId() == group)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the side stones use the pre-EoC layout (varbit 4607 is 1).
	 */
	static boolean stonesOnPreEoc(Client c)
	{
		return c.getVarbitValue(4607) == 1;
	}
}
