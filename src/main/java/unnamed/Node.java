package unnamed;

/**
 * A link in a ring of nodes. A node on its own links to itself; used as a list head it holds the
 * ring of its entries, added at the tail and taken from the head, with a cursor for walking it.
 */
public class Node
{
	Node previous = this;
	Node following = this;
	Node cursor;

	/**
	 * Appends node at the tail, taking it off any list it was on.
	 */
	void add(Node node)
	{
		node.unlink();
		node.previous = previous;
		node.following = this;
		previous.following = node;
		previous = node;
	}

	/**
	 * Takes the head entry off the list, or gives null when the list is empty.
	 */
	Node poll()
	{
		Node node = following;
		if (node == this)
		{
			return null;
		}
		node.unlink();
		return node;
	}

	void clear()
	{
		while (poll() != null)
		{
		}
	}

	/**
	 * Starts a walk over the list and gives its head entry. The cursor already points past the
	 * entry given, so that entry may be unlinked before next() is called.
	 */
	Node first()
	{
		cursor = following;
		return next();
	}

	Node next()
	{
		Node node = cursor;
		if (node == null || node == this)
		{
			cursor = null;
			return null;
		}
		cursor = node.following;
		return node;
	}

	void unlink()
	{
		previous.following = following;
		following.previous = previous;
		previous = this;
		following = this;
	}

	void unlink(byte guard)
	{
		unlink();
	}
}
