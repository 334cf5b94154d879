/*
 * Holds one size value, which is zero until set.
 */
package unnamed;

class Header
{
	int size;
}
