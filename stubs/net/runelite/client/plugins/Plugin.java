// Stand-in for the host client's plugin base class.
package net.runelite.client.plugins;

/**
 * A plugin, made and driven by {@link PluginManager}.
 */
public abstract class Plugin
{
	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}
}
