/*
 * Tests FriendManager's friend and ignore handling. Each add or remove either queues an outgoing
 * packet or writes a refusal notice to ChatHistory, removals post a RemovedFriend event first, and
 * login updates become logged-in or logged-out notices. Each test starts from a new client and
 * packet writer, with the local user named Me, and a subscriber that records every posted event
 * together with the writer's pending byte count at that moment.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import net.runelite.api.events.RemovedFriend;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FriendManagerTest
{
	private final NameContext context = new NameContext();
	private final List<Object> events = new ArrayList<>();
	private final List<Integer> pendingAtPost = new ArrayList<>();
	private FriendManager manager;
	/** A login update's time is held so that time * -569547821 gives the seconds back. */
	private static final int TIME_SCALE = -1970410405;

	@BeforeEach
	void setUp()
	{
		ClientHolder.instance = new client();
		ClientHolder.instance.localUsername = new Username("Me", context);
		// The subscriber reads client.packetWriter only when an event is posted, so it sees the
		// writer set on the next line. A count of 0 then shows the event came before any packet
		// bytes.
		ClientHolder.instance.getCallbacks().subscribe(event ->
		{
			events.add(event);
			pendingAtPost.add(client.packetWriter.pendingBytes);
		});
		client.packetWriter = new PacketWriter();
		client.accountType = 0;
		// ChatHistory is static, so it is cleared here to keep notices from other tests out of
		// lastChat.
		ChatHistory.lines.clear();
		manager = new FriendManager(context);
	}

	/**
	 * Writes each name as a string. Friend records also get two bytes after the name (0 then 1),
	 * which ignore records lack. The stream is rewound so it can be read at once.
	 */
	private static ByteStream names(boolean worlds, String... names)
	{
		ByteStream stream = new ByteStream(4096);
		for (String name : names)
		{
			stream.writeString(name, 0);
			if (worlds)
			{
				stream.writeByte(0);
				stream.writeByte(1);
			}
		}
		stream.seek(0);
		return stream;
	}

	/**
	 * Distinct names n0, n1 and so on, used to fill a list.
	 */
	private static String[] many(int count)
	{
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
		{
			names[i] = "n" + i;
		}
		return names;
	}

	/**
	 * The next queued packet as "opcode length name", or null when none is queued.
	 */
	private static String nextPacket()
	{
		OutgoingPacket packet = (OutgoingPacket) client.packetWriter.queue.poll();
		if (packet == null)
		{
			return null;
		}
		ByteStream body = new ByteStream(packet.buffer.data);
		// The length is one more than the name's characters: 4 for Bob and 6 for Troll.
		return body.readUnsignedByte() + " " + body.readUnsignedByte() + " " + body.readString();
	}

	private static String lastChat()
	{
		return ChatHistory.lines.isEmpty() ? null : ChatHistory.lines.get(ChatHistory.lines.size() - 1).text;
	}

	@Test
	void addingValidFriendQueuesFriendAdd()
	{
		// A valid name only queues the packet; the local list stays empty and no notice is
		// written.
		manager.addFriend("Bob", Integer.MAX_VALUE);

		assertEquals("11 4 Bob", nextPacket());
		assertNull(lastChat());
		assertEquals(0, manager.friends.size());
	}

	@Test
	void friendAddRefusalsShowNoticeInstead()
	{
		manager.readFriends(names(true, "Bob"), 1, 0);
		manager.ignores.read(names(false, "Troll"), 1, 0);

		// Matching ignores case and the trailing space, so "me " matches Me, troll matches Troll
		// and BOB matches Bob. The invalid a@b gives neither a fourth notice nor a packet.
		manager.addFriend("me ", Integer.MAX_VALUE);
		assertEquals(Strings.cannotAddSelf, lastChat());
		manager.addFriend("troll", Integer.MAX_VALUE);
		assertEquals("Please remove troll from your ignore list first.", lastChat());
		manager.addFriend("BOB", Integer.MAX_VALUE);
		assertEquals("BOB is already on your friend list.", lastChat());
		manager.addFriend("a@b", Integer.MAX_VALUE);
		assertEquals(3, ChatHistory.lines.size());

		// After a read of 199 names the list counts as full, and none of the refused adds queued a
		// packet.
		manager.readFriends(names(true, many(199)), 199, 0);
		manager.addFriend("Zed", Integer.MAX_VALUE);
		assertEquals(Strings.friendListFull, lastChat());
		assertNull(nextPacket());
	}

	@Test
	void removingFriendPostsRemovedFriendBeforeFriendRemove()
	{
		manager.readFriends(names(true, "Bob", "Ann"), 2, 0);
		Object bob = manager.friends.findByName("bob");

		// The event carries the very entry object and is posted while nothing is pending in the
		// writer. Only then is the remove packet queued and the entry dropped.
		manager.removeFriend("bob", 693528621);

		assertEquals(1, events.size());
		assertSame(bob, ((RemovedFriend) events.get(0)).getEntry());
		assertEquals(0, pendingAtPost.get(0));
		assertEquals("12 4 bob", nextPacket());
		assertNull(manager.friends.findByName("bob"));

		// An unknown name posts no event and queues no packet.
		manager.removeFriend("nobody", 693528621);
		assertEquals(1, events.size());
		assertNull(nextPacket());
	}

	@Test
	void ignoreAddQueuesIgnoreAddOrShowsNotice()
	{
		// With empty lists the add goes straight out as a packet.
		manager.addIgnore("Troll", 0);
		assertEquals("13 6 Troll", nextPacket());

		manager.readFriends(names(true, "Bob"), 1, 0);
		manager.ignores.read(names(false, "Troll"), 1, 0);
		manager.addIgnore("ME", 0);
		assertEquals(Strings.cannotIgnoreSelf, lastChat());
		manager.addIgnore("troll", 0);
		assertEquals("troll is already on your ignore list.", lastChat());
		manager.addIgnore("Bob", 0);
		assertEquals("Please remove Bob from your friend list first.", lastChat());

		// After a read of 99 ignore names, that list counts as full.
		manager.ignores.read(names(false, many(99)), 99, 0);
		manager.addIgnore("Zed", 0);
		assertEquals(Strings.ignoreListFull, lastChat());
		assertNull(nextPacket());
	}

	@Test
	void removingIgnorePostsRemovedFriendBeforeIgnoreRemove()
	{
		manager.ignores.read(names(false, "Troll", "Spam"), 2, 0);
		Object troll = manager.ignores.findByName("troll");

		// With the flag true the removal posts the event and queues the packet. With false, below,
		// the entry is still dropped locally but no packet is queued.
		manager.removeIgnore("troll", true, Integer.MIN_VALUE);

		assertSame(troll, ((RemovedFriend) events.get(0)).getEntry());
		assertEquals(0, pendingAtPost.get(0));
		assertEquals("14 6 troll", nextPacket());

		manager.removeIgnore("spam", false, Integer.MIN_VALUE);
		assertEquals(0, manager.ignores.size());
		assertNull(nextPacket());
	}

	private void loginUpdate(String name, int world, long secondsAgo)
	{
		FriendLoginUpdate update = new FriendLoginUpdate();
		update.name = name;
		update.world = world;
		// The cast to int comes before the multiply, so the product wraps in 32 bits.
		update.time = (int) (System.currentTimeMillis() / 1000L - secondsAgo) * TIME_SCALE;
		manager.friends.loginUpdates.add(update);
	}

	private static List<String> chat()
	{
		return ChatHistory.lines.stream().map(line -> line.text).toList();
	}

	@Test
	void loginNoticesShowOnceFiveSecondsOld()
	{
		// Ann on world 0 gives a logged-out notice and Bob on world 3 a logged-in one, both 10
		// seconds old. The New entries are stamped now or up to 3 seconds ahead, so they give no
		// notice yet.
		loginUpdate("Ann", 0, 10);
		loginUpdate("Bob", 3, 10);
		for (int i = 0; i < 4; i++)
		{
			loginUpdate("New" + i, 0, -i);
		}
		manager.expireOldEntriesThird();
		assertEquals(List.of("Ann has logged out.", "Bob has logged in."), chat());

		ChatHistory.lines.clear();
		loginUpdate("Cid", 0, 10);
		// expireOldEntriesFifth gives the same notice for a 10 second old update.
		manager.expireOldEntriesFifth(0);
		assertEquals(List.of("Cid has logged out."), chat());
	}

	@Test
	void friendListReadyOnlyAtHundredIgnored()
	{
		// An empty manager is not ready; once the ignore list has read 100 names, it is.
		assertFalse(FriendManager.isFriendListReady(manager));
		manager.ignores.read(names(false, many(100)), 100, 0);
		assertTrue(FriendManager.isFriendListReady(manager));
	}
}
