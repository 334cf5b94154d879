package unnamed;

import net.runelite.api.Friend;

/**
 * A friend list entry; world is the world the friend is on, 0 when offline.
 */
class FriendEntry extends NameEntry implements Friend
{
	int world;

	FriendEntry(Username username, int world)
	{
		super(username);
		this.world = world;
	}
}
