/*
 * Counts ignore list changes; each markChanged call raises revision by one.
 */
package unnamed;

final class IgnoreListState
{
	static int revision;

	private IgnoreListState()
	{
	}

	static void markChanged(int guard)
	{
		revision++;
	}
}
