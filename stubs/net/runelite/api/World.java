// Stand-in for the host game API's world description.
package net.runelite.api;

import java.util.EnumSet;

public interface World
{
	void setId(int id);

	void setAddress(String address);

	void setActivity(String activity);

	void setPlayerCount(int playerCount);

	void setTypes(EnumSet<WorldType> types);
}
