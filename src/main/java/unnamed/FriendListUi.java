package unnamed;

/**
 * The friend list panel is rebuilt when revision moves.
 */
final class FriendListUi
{
	static int revision;

	private FriendListUi()
	{
	}

	static void refresh(byte guard)
	{
		revision++;
	}
}
