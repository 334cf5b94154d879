package unnamed;

/**
 * Marks tiles whose objects changed, for the scene to rebuild them.
 */
final class DirtyTiles
{
	static final boolean[][][] dirty = new boolean[4][104][104];

	private DirtyTiles()
	{
	}

	static void refreshTile(int level, int x, int y, byte guard)
	{
		dirty[level][x][y] = true;
	}
}
