/*
 * Holds a cache path that is fixed at construction.
 */
package unnamed;

class CacheLocation
{
	final String path;

	CacheLocation(String path)
	{
		this.path = path;
	}
}
