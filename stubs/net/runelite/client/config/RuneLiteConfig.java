// Stand-in for the host client's main settings interface; the project only passes it on to ClientUI.
package net.runelite.client.config;

public interface RuneLiteConfig
{
}
