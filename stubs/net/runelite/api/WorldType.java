// Stand-in for the host game API's world types: the one the project sets.
package net.runelite.api;

public enum WorldType
{
	MEMBERS
}
