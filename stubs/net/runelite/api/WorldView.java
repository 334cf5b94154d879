// Stand-in for the host game API's view of the world's actors.
package net.runelite.api;

public interface WorldView
{
	Iterable<Player> players();

	Iterable<NPC> npcs();
}
