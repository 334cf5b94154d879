// Stand-in for the host client's GPU renderer plugin (settings group "gpu").
package net.runelite.client.plugins.gpu;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.standin.StandInClient;

/**
 * Switches the game to GPU mode while started.
 */
@PluginDescriptor(name = "GPU")
public class GpuPlugin extends Plugin
{
	private final Client client;

	@Inject
	protected GpuPlugin(Client client)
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
