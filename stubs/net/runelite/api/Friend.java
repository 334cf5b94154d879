/*
 * Stand-in for the host game API's Friend: a friend list entry. The unnamed client's friend
 * entries implement it so a RemovedFriend event can carry them.
 */
package net.runelite.api;

public interface Friend
{
}
