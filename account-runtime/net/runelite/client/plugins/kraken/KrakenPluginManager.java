// Stands in for the account runtime's plugin manager. Licensing is not rebuilt: it is given no
// plugins (the stand-in's account API issues no catalogue) and verifies none.
package net.runelite.client.plugins.kraken;

import java.util.Set;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.kraken.http.KrakenApiClient;
import net.runelite.client.plugins.kraken.http.model.User;

public class KrakenPluginManager
{
	// Set by the runtime.
	private PluginManager pluginManager;
	private ConfigManager configManager;
	private KrakenApiClient krakenApiClient;
	private User user;

	public void setUser(User user)
	{
		this.user = user;
	}

	public void loadPlugin(Object download)
	{
		throw new IllegalStateException("The account runtime stand-in issues no plugins");
	}

	/** No licence is ever issued here, so no plugin passes. */
	public boolean isPluginVerified(Plugin plugin)
	{
		return false;
	}

	/** Nothing to register: no plugin is loaded through this manager. */
	public void registerPlugins()
	{
	}

	public void startPlugin(Plugin plugin)
	{
		pluginManager.startPlugin(plugin);
	}

	public void stopPlugin(Plugin plugin)
	{
		pluginManager.stopPlugin(plugin);
	}

	/** Nothing to unload: no plugin is loaded through this manager. */
	public void unloadPluginsExcept(Set<?> keep)
	{
	}
}
