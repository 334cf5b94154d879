package unnamed;

/**
 * A friend's login (world above 0) or logout (world 0) notice, with the time it was queued.
 */
class FriendLoginUpdate extends Node
{
	int time;
	int world;
	String name;
}
