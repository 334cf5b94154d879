/*
 * Keeps the current map mode in one static field; set overwrites it and ignores the guard.
 */
package unnamed;

final class MapMode
{
	static int mode;

	private MapMode()
	{
	}

	static void set(int mode, byte guard)
	{
		MapMode.mode = mode;
	}
}
