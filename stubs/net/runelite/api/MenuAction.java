// Stand-in for the host game API's menu actions: the one the project invokes.
package net.runelite.api;

public enum MenuAction
{
	CC_OP
}
