/*
 * Shows a game message made of the name followed by Strings.alreadyFriend.
 */
package unnamed;

final class FriendNotices
{
	private FriendNotices()
	{
	}

	static void showAlreadyFriend(String name, int guard)
	{
		GameMessages.show(name + Strings.alreadyFriend, guard);
	}
}
