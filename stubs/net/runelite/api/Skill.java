// Stand-in for the host game API's skills: the ones the project reads.
package net.runelite.api;

public enum Skill
{
	HITPOINTS,
	PRAYER
}
