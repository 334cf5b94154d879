/*
 * Fixed notice texts for friend and ignore list actions and for login status. Callers build
 * messages by concatenation: texts that start with a space follow a name, and each prefix and
 * suffix pair wraps a name.
 */
package unnamed;

final class Strings
{
	static final String ignoreListFull = "Your ignore list is full.";
	static final String friendListFull = "Your friend list is full.";
	static final String cannotIgnoreSelf = "You can't ignore yourself.";
	static final String cannotAddSelf = "You can't add yourself as a friend.";
	/**
	 * The leading space leaves room for the player's name to go in front.
	 */
	static final String alreadyIgnored = " is already on your ignore list.";
	static final String alreadyFriend = " is already on your friend list.";
	/**
	 * Put before a name, with onFriendListSuffix after it.
	 */
	static final String onFriendListPrefix = "Please remove ";
	static final String onFriendListSuffix = " from your friend list first.";
	/**
	 * Put before a name, with onIgnoreListSuffix after it.
	 */
	static final String onIgnoreListPrefix = "Please remove ";
	static final String onIgnoreListSuffix = " from your ignore list first.";
	static final String loggedIn = " has logged in.";
	static final String loggedOut = " has logged out.";
	/**
	 * The same text as loggedIn.
	 */
	static final String loginNotice = " has logged in.";
	static final String noticeSuffix = " is not available.";
	static final String busyNotice = "Please finish what you are doing first.";

	private Strings()
	{
	}
}
