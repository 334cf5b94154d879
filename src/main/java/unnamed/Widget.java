/*
 * Plain fields for a widget's id, child index and position.
 */
package unnamed;

class Widget
{
	int id;
	int childIndex;
	int x;
	int y;
}
