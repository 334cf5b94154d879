// Stand-in for the HD renderer plugin (settings group "hd").
package rs117.hd;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.gpu.GpuPlugin;

/**
 * Switches the game to GPU mode while started, as the GPU renderer stand-in does.
 */
@PluginDescriptor(name = "HD")
public class HdPlugin extends GpuPlugin
{
	@Inject
	HdPlugin(Client client)
	{
		super(client);
	}
}
