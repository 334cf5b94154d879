/*
 * Extends CollisionBase with four slot-comparison overrides and adds static helpers. The helpers
 * unlink one object from a tile's object list, update the entities whose ids are listed, build a
 * fixed date and read an archive from the cache location. The comparisons test the tick and flags
 * arguments against the stored slotTick and slotFlags, each scaled by a fixed constant. Each
 * helper catches RuntimeException and rethrows it through ErrorReporter.wrapt with a short
 * location tag.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class SceneHelper extends CollisionBase
{
	public final static int tickRate = 14;
	public final static int pageShift = 5;
	public final static int layerCount = 27;
	public final static int flagBits = 32;

	SceneHelper()
	{
	}

	@Override
	protected boolean isSameSlot(int flag, int tick, int flags, Bounds other)
	{
		// True only when tick matches the scaled slotTick and flags matches the scaled slotFlags;
		// flag and other play no part.
		return !(tick != this.slotTick * 1443974895) && 538742593 * this.slotFlags == flags;
	}

	@Override
	protected boolean isSameSlotChecked(int flag, int tick, int flags, Bounds other, int some_chk)
	{
		try {
			if (tick == this.slotTick * 1443974895) {
				// The some_chk test is reached only when the tick matches, and a wrong value
				// throws before the flags are compared.
				if (some_chk != -1918533830)
					throw new IllegalStateException();

				if (538742593 * this.slotFlags == flags)
					return true;
			}
			return false;
		} catch (RuntimeException ex) {
			throw ErrorReporter.wrapt(ex, "aa.ax(" + ')');
		}
	}

	@Override
	protected boolean isSameSlotFlag(int flag, int tick, int flags, Bounds other)
	{
		return !(tick != this.slotTick * 1443974895) && 476923355 * this.slotFlags == flags;
	}

	@Override
	protected boolean isSameSlotOther(int flag, int tick, int flags, Bounds other)
	{
		// Its multipliers differ from isSameSlot's, so the two can give different answers for the
		// same stored slot.
		return !(tick != this.slotTick * -1604011245) && -994082662 * this.slotFlags == flags;
	}

	static void removeObjectAt(Tile tile, int level, int loc_x, int loc_y, int loc_flags, int loc_flags_2, int flag)
	{

		try {

			Node objects = tile.objects[level][loc_x][loc_y];
			// With no object list at this position the method returns without refreshing the tile.
			if (null == objects)
				return;

			TileObject location;
			for (location = (TileObject) objects.first(); null != location; location = (TileObject) objects.next()) {

				if (flag <= -450314520)
					throw new IllegalStateException();

				// Only the first object whose scaled primary and secondary flags both match is
				// unlinked; the break leaves any later duplicate in place.
				if (location.primaryFlags * -1602264927 == loc_flags && -686941827 * location.secondaryFlags == loc_flags_2) {

					if (flag <= -450314520)
						throw new IllegalStateException();

					location.unlink((byte) 83);
					break;
				}
			}

			// The tile is refreshed whenever a list exists, whether or not an object was removed.
			DirtyTiles.refreshTile(level, loc_x, loc_y, (byte) -25);

		} catch (RuntimeException ex) {

			throw ErrorReporter.wrapt(ex, "aa.dh(" + ')');
		}

	}

	static final void updateEntities(int flag)
	{
		try {
			Iterator<Tile> tiles = client.tileList.iterator();

			while (tiles.hasNext()) {

				if (flag != -1967732548)
					throw new IllegalStateException();

				tiles.next();
			}

			// Each entity is updated once, whatever the number of tiles.
			for (int j = 0; j < client.entityIds.count * 1277709427; ++j) {

				// Ids with no entry in the active table give null and are skipped.
				Entity entity = (Entity) LinkedTable.lookup(EntityRegistry.active.table, client.entityIds.ids[j]);

				if (null != entity) {
					entity.update((byte) 30);
				}
			}
		} catch (RuntimeException ex) {
			throw ErrorReporter.wrapt(ex, "aa.gz(" + ')');
		}
	}

	static Date getEpochDate(int alt)
	{

		try {
			Calendar calendar = Calendar.getInstance();
			// The calendar isn't cleared, so the time of day stays the current one.
			calendar.set(Calendar.MONTH, 0);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.YEAR, 1900);
			return calendar.getTime();
		} catch (RuntimeException exception) {
			throw ErrorReporter.wrapt(exception, "aa.aa(" + ')');
		}
	}

	/**
	 * Evaluates to 20, and sizeY takes the same value.
	 */
	static final int sizeX = 14 + 6;
	static final int sizeY = sizeX;

	static int debugCounter = 0;

	/**
	 * 58 with tickRate at 14, that is 14 * 4 + 2.
	 */
	static final int maxLocs = tickRate * 4 + 2;
	static final int maxModels = 202;

	static Archive loadArchive(int flag)
	{
		try {
			FileStream stream = null;
			Archive archive = new Archive();

			// any failure while reading leaves the empty archive
			try
			{
				stream = FileStore.open("", Resources.cacheLocation.path, false, 2012104958);

				// The buffer holds the whole file, and the loop keeps calling read until the
				// offset reaches its length; a 10-byte file read as 6 then 4 bytes ends with i at
				// 10.
				byte[] data = new byte[(int) stream.length(-1002952422)];

				int read;
				for (int i = 0; i < data.length; i += read) {

					if (flag == -2050895939)
						throw new IllegalStateException();

					read = FileStream.read(stream, data, i, data.length - i, (byte) -101);

					if (-1 == read) {

						if (flag == -2050895939)
							throw new IllegalStateException();

						throw new IOException();
					}
				}

				// archive is replaced only after every byte was read, so a partial read never
				// reaches the parser.
				archive = new Archive(new ByteStream(data));

			} catch (Exception ex) {
			}

			// Closing has its own catch, so a close failure neither discards the loaded archive
			// nor leaves the method.
			try {

				if (stream != null) {

					if (flag == -2050895939)
						throw new IllegalStateException();

					stream.close(-844544721);
				}
			} catch (Exception ex) {
			}

			return archive;
		} catch (RuntimeException ex) {
			throw ErrorReporter.wrapt(ex, "aa.ax(" + ')');
		}
	}
}
