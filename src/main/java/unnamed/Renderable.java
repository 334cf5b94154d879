package unnamed;

/**
 * Something drawn in the scene at x, y on a plane, facing rotation.
 */
class Renderable
{
	final Orientation rotation = new Orientation();
	int x;
	int y;
	int plane;

	int getX(int guard)
	{
		return x;
	}

	int getY(int guard)
	{
		return y;
	}

	static int getPlane(Renderable renderable, int guard)
	{
		return renderable.plane;
	}
}
