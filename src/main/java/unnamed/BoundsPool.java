/*
 * Recycles ScreenBounds objects. acquire takes the most recently put one, or makes a new one when
 * the pool is empty.
 */
package unnamed;

import java.util.ArrayDeque;

final class BoundsPool
{
	private static final ArrayDeque<ScreenBounds> free = new ArrayDeque<>();

	private BoundsPool()
	{
	}

	static ScreenBounds acquire(int guard)
	{
		ScreenBounds bounds = free.poll();
		return bounds != null ? bounds : new ScreenBounds();
	}

	static void put(ScreenBounds bounds)
	{
		free.push(bounds);
	}
}
