package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries kept in order, found by name, up to a capacity.
 */
abstract class NameList
{
	final NameContext context;
	final int capacity;
	final List<NameEntry> entries = new ArrayList<>();

	NameList(NameContext context, int capacity)
	{
		this.context = context;
		this.capacity = capacity;
	}

	int size()
	{
		return entries.size();
	}

	boolean isFull(byte guard)
	{
		return entries.size() >= capacity;
	}

	void clear(int guard)
	{
		entries.clear();
	}

	boolean contains(Username username, byte guard)
	{
		return find(username) != null;
	}

	NameEntry getByUsername(Username username, byte guard)
	{
		return find(username);
	}

	NameEntry findByName(String name)
	{
		return name == null ? null : find(new Username(name, context));
	}

	boolean remove(Username username, int guard)
	{
		return entries.remove(find(username));
	}

	/**
	 * Reads count entries, each a name followed by the list's own fields. A listed name is
	 * replaced in place; a new one is appended while there is room.
	 */
	void read(ByteStream stream, int count, int guard)
	{
		for (int i = 0; i < count; i++)
		{
			Username username = new Username(stream.readString(), context);
			NameEntry entry = readEntry(username, stream);
			NameEntry listed = find(username);
			if (listed != null)
			{
				entries.set(entries.indexOf(listed), entry);
			}
			else if (entries.size() < capacity)
			{
				entries.add(entry);
			}
		}
	}

	abstract NameEntry readEntry(Username username, ByteStream stream);

	NameEntry find(Username username)
	{
		for (NameEntry entry : entries)
		{
			if (entry.username.equals(username))
			{
				return entry;
			}
		}
		return null;
	}
}
