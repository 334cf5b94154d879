package unnamed;

/**
 * The ignore list panel is rebuilt when revision moves.
 */
final class IgnoreListUi
{
	static int revision;

	private IgnoreListUi()
	{
	}

	static void refresh(byte guard)
	{
		revision++;
	}
}
