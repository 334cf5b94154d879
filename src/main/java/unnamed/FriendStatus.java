/*
 * A friend counts as online when their world number is above zero.
 */
package unnamed;

final class FriendStatus
{
	private FriendStatus()
	{
	}

	static boolean isOnline(FriendEntry entry, int guard)
	{
		return entry.world > 0;
	}
}
