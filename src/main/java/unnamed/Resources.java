package unnamed;

final class Resources
{
	/**
	 * The cache file; unset until the client picks one, and an archive read before then is empty.
	 */
	static CacheLocation cacheLocation;

	private Resources()
	{
	}
}
