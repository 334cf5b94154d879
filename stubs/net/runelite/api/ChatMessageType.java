// Stand-in for the host game API's chat message types: the one the project adds.
package net.runelite.api;

public enum ChatMessageType
{
	GAMEMESSAGE
}
