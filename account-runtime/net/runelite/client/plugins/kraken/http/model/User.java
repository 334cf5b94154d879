// Stands in for the account runtime's signed-in user. The stand-in's account API never issues one.
package net.runelite.client.plugins.kraken.http.model;

import java.util.ArrayList;
import java.util.List;

public class User
{
	private String discordUsername;
	private List<Object> plugins = new ArrayList<>();

	public String getDiscordUsername()
	{
		return discordUsername;
	}

	public List<Object> getPlugins()
	{
		return plugins;
	}
}
