/*
 * Builds entity-update packets bit by bit, feeds them to PageLoader.readEntityUpdates against one
 * Scene, and checks the entities and active ids that result. One packet adds entities 5 and 9, a
 * second moves 5 and removes 9, and malformed packets must throw. The last test calls
 * SceneHelper.updateEntities directly on the client's entity id list.
 */
package unnamed;

import java.util.Arrays;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EntityUpdateTest
{
	private final Scene scene = new Scene();
	/**
	 * The packet being written and the next bit position in it; newPacket resets both before each
	 * test.
	 */
	private byte[] out;
	private int bit;

	@BeforeEach
	void setUp()
	{
		newPacket();
	}

	private void newPacket()
	{
		out = new byte[64];
		bit = 0;
	}

	/**
	 * Writes value highest bit first.
	 */
	private void put(int value, int count)
	{
		for (int i = count - 1; i >= 0; i--, bit++)
		{
			// The byte index is bit >> 3, and 7 - (bit & 7) puts the first bit of each byte in its
			// top bit. For example, bit 10 lands in byte 1 as 0x20.
			out[bit >> 3] |= (value >>> i & 1) << (7 - (bit & 7));
		}
	}

	private void read(int extraBytes)
	{
		// Trims the packet to the bytes written, rounding up, plus extraBytes of zeros after them.
		// The client's incoming packet is sized to match.
		byte[] packet = Arrays.copyOf(out, (bit + 7) / 8 + extraBytes);
		client.packet = new IncomingPacket(packet.length);
		PageLoader.readEntityUpdates(scene, false, new BitBuffer(packet), (byte) 0);
	}

	private Entity entity(int id)
	{
		return (Entity) EntityTables.get(scene.entities, id);
	}

	private int[] active()
	{
		return Arrays.copyOf(scene.activeIds.ids, scene.activeIds.count);
	}

	private void addTwo()
	{
		put(0, 8);
		put(5, 16);
		put(3, 6);
		put(1, 3);
		put(1, 1);
		put(0, 2);
		put(7, 4);
		put(0, 1);
		put(1, 1);
		put(62, 6);
		put(9, 16);
		put(40, 6);
		put(0, 3);
		put(0, 1);
		put(1, 2);
		put(200, 8);
		put(1, 1);
		put(0, 2);
		put(3, 2);
		put(0, 1);
		put(1, 6);
		put(65535, 16);
		// Rounds up to a byte boundary; 112 bits are written by here, so it stays 112. The 808
		// after it is what entity 5 reads back as its animation.
		bit = (bit + 7) / 8 * 8;
		put(1, 8);
		put(808, 16);
		read(0);
	}

	@Test
	void packetsAddMoveAndRemoveEntities()
	{
		addTwo();
		Entity five = entity(5);
		Entity nine = entity(9);
		assertArrayEquals(new int[] {5, 9}, active());
		assertEquals(3, five.x);
		assertEquals(-2, five.y);
		assertEquals(7, five.definition.id);
		assertEquals(808, five.animation);
		assertEquals(2, five.moveSpeed);
		assertSame(scene, five.scene);
		assertEquals(-24, nine.x);
		assertEquals(1, nine.y);
		assertEquals(200, nine.definition.id);

		newPacket();
		put(2, 8);
		put(1, 1);
		put(1, 2);
		put(4, 3);
		put(0, 1);
		put(1, 1);
		put(3, 2);
		read(0);

		// Entity 9 leaves the active ids and loses its definition and scene. Entity 5 moves from x
		// 3 to 4 with a normal step.
		assertArrayEquals(new int[] {5}, active());
		assertEquals(4, five.x);
		assertEquals(StepType.normal, five.lastStep);
		assertNull(nine.definition);
		assertNull(nine.scene);
	}

	@Test
	void packetNotEndingWhereItShouldIsRejected()
	{
		addTwo();
		newPacket();
		put(2, 8);
		put(0, 1);
		put(0, 1);
		// One spare zero byte makes the packet end past where reading stops, and the read throws.
		RuntimeException leftover = assertThrows(RuntimeException.class, () -> read(1));
		assertEquals("2 3", leftover.getCause().getMessage());

		newPacket();
		// A leading 3 with two entities active, where the earlier packets used 2, is refused as
		// well.
		put(3, 8);
		RuntimeException overCount = assertThrows(RuntimeException.class, () -> read(0));
		assertEquals("", overCount.getCause().getMessage());
	}

	@Test
	void entitiesUpdateWithNoTileListed()
	{
		Entity five = new Entity(5);
		five.lastStep = StepType.normal;
		EntityRegistry.active.table.entries.put(5, five);
		client.entityIds.ids = new int[] {5};
		// count * 1277709427 is 1
		client.entityIds.count = -1542637381;
		SceneHelper.updateEntities(-1967732548);
		// Entity 5, listed with no tile, has its lastStep cleared.
		assertNull(five.lastStep);
	}
}
