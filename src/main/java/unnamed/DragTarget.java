/*
 * Holds a single count that can be changed.
 */
package unnamed;

class DragTarget
{
	int count;
}
