/*
 * Gives an int for a resource, with a default value passed alongside.
 */
package unnamed;

interface ValueSource
{
	int getValue(int resource, int defValue);
}
