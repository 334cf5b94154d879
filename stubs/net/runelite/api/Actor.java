// Stand-in for the host game API's actor (player or NPC) in the scene.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public interface Actor
{
	String getName();

	int getCombatLevel();

	int getHealthScale();

	Actor getInteracting();

	WorldPoint getWorldLocation();
}
