/*
 * Wraps a single int value; get returns it and ignores the guard.
 */
package unnamed;

class Orientation
{
	int value;

	int get(int guard)
	{
		return value;
	}
}
