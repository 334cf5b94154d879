/*
 * Runs five demos one after another, and each builds its own input and prints what the called code
 * produced. The friend demo queues outgoing packets and chat lines, which printPackets and
 * printChat drain. The Vorbis and entity demos build bit streams in the shared bits buffer: put
 * writes the bits, lsb and msb feed it, and restart resets it. readPacket turns that buffer into
 * an entity packet for a scene that persists across packets. The byte-worker demo waits on a
 * background thread until it has stored a record.
 */
package unnamed;

import java.util.Arrays;
import net.runelite.api.events.RemovedFriend;

/**
 * Runs the unnamed package's jobs on input made here and prints what they produce.
 */
public class UnnamedExample
{
	/**
	 * Scratch bit stream of 512 bits. put ORs into it, so it must start zeroed, and writing past
	 * bit 511 throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] bits = new byte[64];
	/**
	 * Next bit position to write; readPacket also reads it to size the packet.
	 */
	private static int bit;

	/**
	 * Writes value into bits, lowest bit first (Vorbis order) or highest first (packet order).
	 */
	private static void put(int value, int count, boolean lowFirst)
	{
		for (int i = 0; i < count; i++, bit++)
		{
			// Takes bit i of the field from the bottom when lowFirst, else from the top. At bit 0,
			// put(5, 3, true) makes the byte 5, while put(5, 3, false) sets bits 7 and 5 and makes
			// it 0xA0.
			int b = value >>> (lowFirst ? i : count - 1 - i) & 1;
			bits[bit >> 3] |= b << (lowFirst ? bit & 7 : 7 - (bit & 7));
		}
	}

	/**
	 * Drops the previous stream, since put only ORs bits in and reusing the old bytes would merge
	 * two streams.
	 */
	private static void restart()
	{
		bits = new byte[64];
		bit = 0;
	}

	/**
	 * Takes (value, count) pairs written lowest bit first; an odd argument count throws on the
	 * missing count.
	 */
	private static void lsb(int... pairs)
	{
		for (int i = 0; i < pairs.length; i += 2)
		{
			put(pairs[i], pairs[i + 1], true);
		}
	}

	/**
	 * Same pairs as lsb, written highest bit first.
	 */
	private static void msb(int... pairs)
	{
		for (int i = 0; i < pairs.length; i += 2)
		{
			put(pairs[i], pairs[i + 1], false);
		}
	}

	private static void printPackets()
	{
		// Drains the writer's queue, so a later call prints only packets queued since.
		for (OutgoingPacket p = (OutgoingPacket) client.packetWriter.queue.poll(); p != null; p = (OutgoingPacket) client.packetWriter.queue.poll())
		{
			ByteStream body = new ByteStream(p.buffer.data);
			// Each body is read as an unsigned byte, another unsigned byte and a string, which the
			// printout labels opcode, length and name.
			System.out.println("  packet opcode " + body.readUnsignedByte() + " length " + body.readUnsignedByte() + " name " + body.readString());
		}
	}

	private static void printChat()
	{
		ChatHistory.lines.forEach(line -> System.out.println("  chat: " + line.text));
		// Cleared so the next demo's chat starts empty.
		ChatHistory.lines.clear();
	}

	private static void friends()
	{
		System.out.println("Friend and ignore rules");
		NameContext context = new NameContext();
		ClientHolder.instance = new client();
		ClientHolder.instance.localUsername = new Username("Me", context);
		// The subscriber casts every event to RemovedFriend, so any other event type posted here
		// would throw ClassCastException.
		ClientHolder.instance.getCallbacks().subscribe(event ->
			System.out.println("  event " + event.getClass().getSimpleName() + " for " + ((NameEntry) ((RemovedFriend) event).getEntry()).username));
		FriendManager manager = new FriendManager(context);
		ByteStream list = new ByteStream(64);
		list.writeString("Bob", 0);
		list.writeByte(0);
		list.writeByte(1);
		list.writeString("Troll", 0);
		// Rewound so readFriends starts at the first string; the ignore list then reads from the
		// same stream object after it.
		list.seek(0);
		manager.readFriends(list, 1, 0);
		manager.ignores.read(list, 1, 0);

		// The added names differ only in case from the loaded Bob and Troll and from the local
		// username Me.
		manager.addFriend("Ann", Integer.MAX_VALUE);
		manager.addFriend("me", Integer.MAX_VALUE);
		manager.addFriend("bob", Integer.MAX_VALUE);
		manager.addFriend("troll", Integer.MAX_VALUE);
		manager.removeFriend("Bob", 693528621);
		manager.addIgnore("Spam", 0);
		manager.addIgnore("troll", 0);
		manager.removeIgnore("Troll", true, Integer.MIN_VALUE);
		printPackets();
		printChat();
	}

	private static void vorbis()
	{
		System.out.println("Vorbis codebook and residue");
		restart();
		// The Codebook and ResidueDecoder constructors share one reader and consume these fields
		// in call order, so reordering the lsb calls shifts every later field.
		lsb(0x564342, 24, 1, 16, 4, 24, 0, 1, 0, 1, 1, 5, 1, 5, 1, 5, 1, 5, 1, 4);
		lsb(0x80000000 | 787 << 21 | 3, 32, 788 << 21 | 1, 32, 1, 4, 0, 1, 0, 2, 1, 2, 2, 2, 3, 2);
		lsb(1, 16, 0, 24, 4, 24, 1, 24, 0, 6, 0, 8, 1, 3, 0, 1, 0, 8);
		for (int entry : new int[] {2, 0, 3, 1, 2, 1, 0, 3, 3})
		{
			// Each entry is written as two single bits, high bit first; entry 2 gives 1 then 0.
			lsb(entry >> 1, 1, entry & 1, 1);
		}
		BitReader reader = new BitReader(bits);
		Codebook codebook = new Codebook(reader);
		ResidueDecoder residue = new ResidueDecoder(reader);
		System.out.println("  codebook values " + Arrays.deepToString(codebook.values));
		// readEntry pulls from the same reader, after both constructors have read their fields.
		System.out.println("  entries " + Codebook.readEntry(codebook, reader) + " " + Codebook.readEntry(codebook, reader) + " " + Codebook.readEntry(codebook, reader));
		float[] target = new float[4];
		residue.decodeResidue(target, 4, false, reader, new Codebook[] {codebook});
		System.out.println("  residue " + Arrays.toString(target));
	}

	private static void sprite()
	{
		System.out.println("Clipped sprite blit (clip 2,1 to 8,5)");
		byte[] raster = new byte[60];
		// A 10 by 6 raster of 60 bytes, one byte per pixel.
		SpriteBase.setRaster(raster, 10, 6);
		SpriteBase.setClip(2, 1, 8, 5);
		byte[] pixels = new byte[16];
		Arrays.fill(pixels, (byte) 7);
		SpriteBlitter sprite = new SpriteBlitter(pixels);
		// Both 4 by 4 sprites overlap the clip box's edges. The first spans columns 0 to 3 and
		// rows 0 to 3. The second spans columns 6 to 9 and rows 3 to 6, and row 6 lies past the
		// raster.
		sprite.drawSprite(pixels, 0, 0, 4, 4, 256);
		sprite.drawSprite(pixels, 6, 3, 4, 4, 256);
		for (int y = 0; y < 6; y++)
		{
			// Row y occupies bytes y*10 to y*10+9; row 2 is bytes 20 to 29.
			System.out.println("  " + Arrays.toString(Arrays.copyOfRange(raster, y * 10, y * 10 + 10)));
		}
	}

	private static void readPacket(Scene scene, int extraBytes)
	{
		// Bytes needed for the written bits, rounded up, plus extraBytes; 20 bits give 3 bytes.
		byte[] packet = Arrays.copyOf(bits, (bit + 7) / 8 + extraBytes);
		client.packet = new IncomingPacket(packet.length);
		try
		{
			PageLoader.readEntityUpdates(scene, false, new BitBuffer(packet), (byte) 0);
		}
		catch (RuntimeException e)
		{
			// A rejected packet is reported, and the entities already in the scene are still
			// listed.
			System.out.println("  rejected: " + e.getMessage());
		}
		for (int i = 0; i < scene.activeIds.count; i++)
		{
			Entity e = (Entity) EntityTables.get(scene.entities, scene.activeIds.ids[i]);
			System.out.println("  entity " + e.id + " at " + e.x + "," + e.y + " definition " + e.definition.id);
		}
	}

	private static void entities()
	{
		System.out.println("Entity update packets");
		Scene scene = new Scene();
		restart();
		// Together the two calls write 92 bits, so readPacket sends 12 bytes.
		msb(0, 8, 5, 16, 3, 6, 1, 3, 0, 1, 0, 2, 7, 4, 0, 1, 1, 1, 62, 6);
		msb(9, 16, 40, 6, 0, 3, 0, 1, 1, 2, 200, 8, 0, 1, 0, 1, 1, 6);
		System.out.println(" add 5 and 9:");
		readPacket(scene, 0);
		restart();
		// Works on the same scene, so it acts on entities 5 and 9 added above; 18 bits make 3
		// bytes.
		msb(2, 8, 1, 1, 1, 2, 4, 3, 0, 1, 1, 1, 3, 2);
		System.out.println(" move 5 east, remove 9:");
		readPacket(scene, 0);
		// Entity 9 is still in the table but no longer tied to a scene.
		System.out.println("  entity 9 out of the scene: " + (((Entity) EntityTables.get(scene.entities, 9)).scene == null));
		restart();
		// 9 bits make 2 bytes, and the extra byte makes 3.
		msb(1, 8, 0, 1);
		System.out.println(" packet one byte too long:");
		readPacket(scene, 1);
	}

	private static void byteWorker() throws InterruptedException
	{
		System.out.println("Byte worker");
		ByteCodec codec = new ByteCodec();
		ByteWorker.enqueueBytes(3, new byte[] {10, 20, 30}, codec);
		Thread worker = WorkerHolder.thread;
		// Polls every 10 ms, with no limit, until record 3 is stored.
		while (codec.encode(3, (byte) 0) == null)
		{
			Thread.sleep(10);
		}
		System.out.println("  record 3 stored by " + worker.getName() + ": " + Arrays.toString(codec.encode(3, (byte) 0)));
		ByteWorker.awaitIdle();
		// Waits at most 2 seconds, then reports whether the thread ended.
		worker.join(2000);
		System.out.println("  worker alive after idle: " + worker.isAlive());
	}

	public static void main(String[] args) throws InterruptedException
	{
		friends();
		vorbis();
		sprite();
		entities();
		byteWorker();
	}
}
