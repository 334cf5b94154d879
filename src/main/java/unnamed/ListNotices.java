/*
 * Shows the friend-list-full notice through GameMessages, passing the guard along unchanged.
 */
package unnamed;

final class ListNotices
{
	private ListNotices()
	{
	}

	static void showFriendListFull(int guard)
	{
		GameMessages.show(Strings.friendListFull, guard);
	}
}
