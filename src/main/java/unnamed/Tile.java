package unnamed;

/**
 * Object lists by level and tile.
 */
class Tile
{
	final Node[][][] objects = new Node[4][104][104];
}
