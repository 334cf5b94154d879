package unnamed;

final class Deques
{
	private Deques()
	{
	}

	static Node first(Node list)
	{
		return list.first();
	}
}
