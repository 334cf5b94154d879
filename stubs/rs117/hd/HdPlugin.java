// Stand-in for the HD renderer plugin (settings group "hd").
package rs117.hd;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.standin.StandInClient;

/**
 * Switches the game to GPU mode while started.
 */
@PluginDescriptor(name = "HD")
public class HdPlugin extends Plugin
{
	private final Client client;

	@Inject
	HdPlugin(Client client)
	{
		this.client = client;
	}

	@Override
	protected void startUp()
	{
		((StandInClient) client).setGpu(true);
	}

	@Override
	protected void shutDown()
	{
		((StandInClient) client).setGpu(false);
	}
}
