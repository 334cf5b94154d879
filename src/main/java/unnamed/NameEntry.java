/*
 * One list entry keyed by its username; NameList compares entries only through that username.
 */
package unnamed;

class NameEntry
{
	final Username username;

	NameEntry(Username username)
	{
		this.username = username;
	}
}
