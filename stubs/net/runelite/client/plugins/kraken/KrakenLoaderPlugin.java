// Stand-in for the plugin that runs a Kraken bundle in client mode; it does nothing beyond being a plugin.
package net.runelite.client.plugins.kraken;

import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(name = "Kraken Loader")
public class KrakenLoaderPlugin extends Plugin
{
}
