// Stand-in for the host game API's player.
package net.runelite.api;

public interface Player extends Actor
{
}
