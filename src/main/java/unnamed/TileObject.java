/*
 * A Node carrying two flag words, so it can be linked into a tile's object list.
 */
package unnamed;

class TileObject extends Node
{
	int primaryFlags;
	int secondaryFlags;
}
