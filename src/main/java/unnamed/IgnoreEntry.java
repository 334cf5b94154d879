/*
 * An ignore list entry that holds only the username.
 */
package unnamed;

import net.runelite.api.Ignore;

class IgnoreEntry extends NameEntry implements Ignore
{
	IgnoreEntry(Username username)
	{
		super(username);
	}
}
