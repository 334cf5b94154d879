/*
 * Maps a resource id to an int; implementations decide the rule.
 */
package unnamed;

interface ValueLookup
{
	int lookup(int resource, int guard);
}
