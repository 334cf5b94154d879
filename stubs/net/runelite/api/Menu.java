// Stand-in for the host game API's (sub-)menu.
package net.runelite.api;

public interface Menu
{
	MenuEntry[] getMenuEntries();
}
