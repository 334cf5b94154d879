/*
 * The ignore list, built with 400 passed to NameList. readEntry reads nothing past the name.
 */
package unnamed;

public class IgnoreList extends NameList
{
	IgnoreList(NameContext context)
	{
		super(context, 400);
	}

	@Override
	NameEntry readEntry(Username username, ByteStream stream)
	{
		return new IgnoreEntry(username);
	}
}
