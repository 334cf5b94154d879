// Stand-in for the host game API's open-interface node.
package net.runelite.api;

public interface WidgetNode
{
	int getId();
}
