package net.runelite.client.headless;

import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

/** A plugin that the start test packs into a bundle's plugin JAR. */
@PluginDescriptor(name = "Bundle test")
public class BundleTestPlugin extends Plugin
{
}
