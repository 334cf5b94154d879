// Stand-in for the host game API's NPC.
package net.runelite.api;

public interface NPC extends Actor
{
}
