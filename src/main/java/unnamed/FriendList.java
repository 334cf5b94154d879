package unnamed;

/**
 * The friend list; entries carry the friend's world. loginUpdates holds login and logout
 * notices waiting to be shown.
 */
public class FriendList extends NameList
{
	final Node loginUpdates = new Node();

	FriendList(NameContext context)
	{
		super(context, 400);
	}

	@Override
	NameEntry readEntry(Username username, ByteStream stream)
	{
		return new FriendEntry(username, stream.readUnsignedShort());
	}

	/**
	 * True when the name is listed; with strict, only while that friend is online.
	 */
	static boolean isFriend(FriendList list, Username username, boolean strict, int guard)
	{
		FriendEntry entry = (FriendEntry) list.find(username);
		return entry != null && (!strict || entry.world > 0);
	}
}
