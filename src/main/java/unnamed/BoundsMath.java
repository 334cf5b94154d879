package unnamed;

final class BoundsMath
{
	private BoundsMath()
	{
	}

	/**
	 * True when the bounds' point lies in the box, maxima included.
	 */
	static boolean intersects(ScreenBounds bounds, int minX, int minY, int maxX, int maxY, byte guard)
	{
		return bounds.x >= minX && bounds.x <= maxX && bounds.y >= minY && bounds.y <= maxY;
	}
}
