package net.runelite.client.headless;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Menu;
import net.runelite.api.MenuEntry;
import net.runelite.api.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only view of the native right-click menu, published as a JSON snapshot,
 * plus a fingerprint of the top menu entry.
 *
 * Entries are emitted top-of-stack first (the last array slot is the topmost
 * entry). {@code MAX_ENTRIES} caps the snapshot size. The snapshot is only
 * republished when its text actually changes.
 */
public final class MenuPeekBridge
{
	/**
	 * Polled by readers through getSnapshot, getTopFingerprint and getPublishSeq. Writes come only
	 * from tick.
	 */
	private static final Logger log = LoggerFactory.getLogger(MenuPeekBridge.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.menupeek");
	/** How many top-most entries (topmost = last Menu array slot) to ship. */
	private static final int MAX_ENTRIES = Integer.getInteger("runelite.menupeek.maxEntries", 32);
	/** Per-parent cap on {@link MenuEntry#getSubMenu()} children. */
	private static final int MAX_SUB = 16;

	private static volatile String snapshotJson = "{\"active\":false}";
	private static volatile String topFingerprint = "EMPTY";
	/** Sequence bumped ONLY when the emitted snapshot string actually changes. */
	private static volatile long publishSeq = 0;

	/** Publish only on change: an idle menu causes no writes. */
	private static void publish(String json)
	{
		// Compares by content, so a rebuilt but identical string leaves publishSeq alone and
		// readers can poll the sequence to detect change.
		if (!json.equals(snapshotJson))
		{
			snapshotJson = json;
			publishSeq++;
		}
	}

	private MenuPeekBridge() { }

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/**
	 * Per-frame entry point: refreshes the top fingerprint and the snapshot.
	 */
	public static void tick(Client client)
	{
		if (!ENABLED || client == null)
		{
			return;
		}

		try
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				// Out of game there is no top entry, so this matches what fingerprint(null)
				// returns.
				topFingerprint = "EMPTY";
				publish("{\"active\":true,\"loggedIn\":false}");
				return;
			}

			MenuEntry[] e = client.getMenuEntries();
			// A null entry array is handled like an empty menu: count 0, no top entry, fingerprint
			// "EMPTY" and an empty "entries" list.
			int count = e == null ? 0 : e.length;
			// Topmost = last element.
			MenuEntry top = count > 0 ? e[count - 1] : null;
			// Set before the snapshot is built, so if a later step throws, the fingerprint is
			// already current while the snapshot keeps its previous value.
			topFingerprint = fingerprint(top);

			// Menu geometry is translated into shown coordinates by HudStrip.
			Point m = safeMouse(client);
			boolean menuOpen = safeBool(client::isMenuOpen);
			// Unreadable menu ints arrive here as -1 and a missing mouse as -1,-1. The result is
			// read as x, y, width, height at indices 0 to 3.
			int[] mr = HudStrip.shownMenu(
				menuOpen,
				safeInt(client::getMenuX),
				safeInt(client::getMenuY),
				safeInt(client::getMenuWidth),
				safeInt(client::getMenuHeight),
				m == null ? -1 : m.getX(),
				m == null ? -1 : m.getY(),
				client.getCanvasWidth());

			StringBuilder sb = new StringBuilder(512);
			sb.append("{\"active\":true,\"loggedIn\":true")
				.append(",\"mouseX\":").append(m == null ? -1 : m.getX())
				.append(",\"mouseY\":").append(m == null ? -1 : m.getY())
				.append(",\"menuOpen\":").append(menuOpen)
				.append(",\"menuScrollable\":").append(safeBool(client::isMenuScrollable))
				.append(",\"menuX\":").append(mr[0])
				.append(",\"menuY\":").append(mr[1])
				.append(",\"menuW\":").append(mr[2])
				.append(",\"menuH\":").append(mr[3])
				.append(",\"count\":").append(count)
				.append(",\"entries\":[");

			// "count" always reports the full menu size. With 40 entries and the default cap of
			// 32, "entries" holds array slots 39 down to 8.
			int n = Math.min(MAX_ENTRIES, count);
			for (int k = 0; k < n; k++)
			{
				MenuEntry me = e[count - 1 - k]; // top-of-stack first
				if (k > 0)
				{
					sb.append(',');
				}
				appendEntry(sb, me);
			}
			sb.append("]}");
			publish(sb.toString());
		}
		catch (RuntimeException ex)
		{
			// Any runtime failure keeps the previous snapshot and sequence for this frame.
			BridgeFaults.note("MenuPeekBridge.tick", ex);
		}
	}

	/** Latest passive snapshot (no client call). */
	public static String getSnapshot()
	{
		return snapshotJson;
	}

	/** Top-of-stack fingerprint. */
	public static String getTopFingerprint()
	{
		return topFingerprint;
	}

	/** Bumps only when the published snapshot changed. */
	public static long getPublishSeq()
	{
		return publishSeq;
	}

	/** Appends one entry object, including up to {@code MAX_SUB} sub-menu children. */
	private static void appendEntry(StringBuilder sb, MenuEntry e)
	{
		sb.append('{');
		appendFields(sb, e);
		Menu sub = safeSubMenu(e);
		if (sub != null)
		{
			MenuEntry[] kids = safeSubEntries(sub);
			if (kids != null && kids.length > 0)
			{
				sb.append(",\"sub\":[");
				// Children keep array order, unlike the reversed top level. With 20 children, only
				// indices 0 to 15 are emitted.
				int kn = Math.min(MAX_SUB, kids.length);
				for (int i = 0; i < kn; i++)
				{
					if (i > 0)
					{
						sb.append(',');
					}
					sb.append('{');
					appendFields(sb, kids[i]);
					sb.append('}');
				}
				sb.append(']');
			}
		}
		sb.append('}');
	}

	private static void appendFields(StringBuilder sb, MenuEntry e)
	{
		// Option and target are tag-stripped, then escaped. A null type becomes the quoted text
		// "null". Numeric and boolean fields are written unquoted.
		sb.append("\"opt\":\"").append(BridgeJson.escaped(stripTags(e.getOption()))).append('"')
			.append(",\"tgt\":\"").append(BridgeJson.escaped(stripTags(e.getTarget()))).append('"')
			.append(",\"type\":\"").append(BridgeJson.escaped(String.valueOf(e.getType()))).append('"')
			.append(",\"id\":").append(e.getIdentifier())
			.append(",\"p0\":").append(e.getParam0())
			.append(",\"p1\":").append(e.getParam1())
			.append(",\"item\":").append(e.getItemId())
			.append(",\"wv\":").append(e.getWorldViewId())
			.append(",\"deprio\":").append(e.isDeprioritized())
			.append(",\"force\":").append(e.isForceLeftClick());
	}

	private static Menu safeSubMenu(MenuEntry e)
	{
		try
		{
			return e.getSubMenu();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MenuPeekBridge.safeSubMenu", ex);
			return null;
		}
	}

	private static MenuEntry[] safeSubEntries(Menu m)
	{
		try
		{
			return m.getMenuEntries();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MenuPeekBridge.safeSubEntries", ex);
			return null;
		}
	}

	/**
	 * Identity of the menu's top entry, with tags stripped from the target
	 * ({@code target} embeds {@code <col>} tags). Package-visible.
	 */
	static String fingerprint(MenuEntry top)
	{
		if (top == null)
		{
			return "EMPTY";
		}
		// The option is not tag-stripped here, unlike the target. World view, deprioritized and
		// force-left-click are not included, so entries that differ only in those give equal
		// fingerprints.
		return top.getOption() + "|"
			+ stripTags(top.getTarget()) + "|"
			+ top.getType() + "|"
			+ top.getIdentifier() + "|"
			+ top.getParam0() + "|"
			+ top.getParam1() + "|"
			+ top.getItemId();
	}

	private static Point safeMouse(Client c)
	{
		try
		{
			return c.getMouseCanvasPosition();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MenuPeekBridge.safeMouse", ex);
			return null;
		}
	}

	private static String stripTags(String s)
	{
		// Removes every <...> span, e.g. "<col=ff0000>Goblin</col>" becomes "Goblin". Null becomes
		// "".
		return s == null ? "" : s.replaceAll("<[^>]*>", "");
	}

	private static int safeInt(IntSupplier s)
	{
		try
		{
			return s.getAsInt();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MenuPeekBridge.safeInt", ex);
			return -1;
		}
	}

	private static boolean safeBool(BooleanSupplier s)
	{
		try
		{
			return s.getAsBoolean();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MenuPeekBridge.safeBool", ex);
			// A failed read reports false, so an unreadable menu state reads as closed and not
			// scrollable.
			return false;
		}
	}
}
