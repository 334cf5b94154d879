/*
 * Holds a shared base y coordinate in one static field; the constructor is private.
 */
package unnamed;

final class LocalOriginY
{
	static int baseY;

	private LocalOriginY()
	{
	}
}
