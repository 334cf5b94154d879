// Stand-in for the host game API's chat message.
package net.runelite.api;

public interface MessageNode
{
	ChatMessageType getType();

	String getName();

	String getValue();

	int getTimestamp();
}
