/*
 * A plain holder for one item's width, kept in a mutable field.
 */
package unnamed;

class Item
{
	int width;
}
