/*
 * Stand-in for the host game API's RemovedFriend event: posted before a friend or ignore entry
 * leaves its list, carrying that entry.
 */
package net.runelite.api.events;

import net.runelite.api.Friend;
import net.runelite.api.Ignore;

public class RemovedFriend
{
	private final Object entry;

	public RemovedFriend(Friend friend)
	{
		this.entry = friend;
	}

	public RemovedFriend(Ignore ignore)
	{
		this.entry = ignore;
	}

	/**
	 * The Friend or Ignore entry being removed.
	 */
	public Object getEntry()
	{
		return entry;
	}
}
