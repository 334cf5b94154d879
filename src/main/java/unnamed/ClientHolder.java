package unnamed;

public final class ClientHolder
{
	/**
	 * The running client.
	 */
	public static client instance;

	private ClientHolder()
	{
	}
}
