/*
 * Holds a shared base x coordinate in one static field; the constructor is private.
 */
package unnamed;

final class LocalOriginX
{
	static int baseX;

	private LocalOriginX()
	{
	}
}
