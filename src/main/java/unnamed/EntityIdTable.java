/*
 * A count and an id array that starts empty.
 */
package unnamed;

class EntityIdTable
{
	int count;
	int[] ids = new int[0];
}
