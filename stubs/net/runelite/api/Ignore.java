/*
 * Stand-in for the host game API's Ignore: an ignore list entry. The unnamed client's ignore
 * entries implement it so a RemovedFriend event can carry them.
 */
package net.runelite.api;

public interface Ignore
{
}
