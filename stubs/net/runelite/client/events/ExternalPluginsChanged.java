// Stand-in for the host client's event posted when the set of external plugins changes.
package net.runelite.client.events;

public class ExternalPluginsChanged
{
}
