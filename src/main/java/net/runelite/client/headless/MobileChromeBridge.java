package net.runelite.client.headless;

import java.awt.Rectangle;
import java.util.Arrays;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.WorldView;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only view of the game's own chrome: the tab stones, the minimap, the
 * orbs, the chat box, the side panel and the viewport - each as bounds the
 * skin can draw at - plus the active tab via {@code getVarcIntValue(171)},
 * a combat flag and the chrome root kind.
 *
 * Root detection:
 *   - FIXED root iff {@code !c.isResized()};
 *   - resized roots are told apart by {@code Interfaces.stonesOnPreEoc}.
 * Absent, hidden or zero-size widgets report null.
 */
public final class MobileChromeBridge
{
	private static final Logger log = LoggerFactory.getLogger(MobileChromeBridge.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.mobilechrome");

	private enum Root { FIXED, OSRS_STRETCH, PRE_EOC, NONE }

	/**
	 * Each root lists 14 stone widget ids. The snapshot's "tabs" array follows this order with one
	 * slot per id, so positions must stay aligned across the three tables.
	 */
	private static final int[] STONES_FIXED = {
		35913792, 35913793, 35913794, 35913795, 35913796, 35913797, 35913798,
		35913776, 35913777, 35913778, 35913779, 35913780, 35913781, 35913782
	};

	private static final int[] STONES_OSRS_STRETCH = {
		10551355, 10551356, 10551357, 10551358, 10551359, 10551360, 10551361,
		10551339, 10551340, 10551341, 10551342, 10551343, 10551344, 10551345
	};

	private static final int[] STONES_PRE_EOC = {
		10747956, 10747957, 10747958, 10747959, 10747960, 10747961, 10747962,
		10747942, 10747943, 10747944, 10747938, 10747945, 10747946, 10747947
	};

	private static final int NONE_ID = -1;

	private static volatile String snapshotJson = "{\"enabled\":false}";
	private static volatile long snapshotSeq = 0;

	private static void publishSnapshot(String json)
	{
		if (!json.equals(snapshotJson))
		{
			snapshotJson = json;
			snapshotSeq++;
		}
	}

	// Fatal-error state: once set, every tick emits a minimal fatal snapshot
	// instead of reading the client. Never cleared.
	private static volatile String fatalCode;

	/** Mark the session dead; the next tick emits the fatal snapshot. */
	public static void noteFatalError(String code)
	{
		if (ENABLED)
		{
			// Restricting to letters, digits, "_", "." and "-" lets the code be placed into JSON
			// unescaped. For example, "net error!" becomes "net_error_". Null becomes "unknown".
			// Calls are ignored when disabled.
			fatalCode = code == null ? "unknown" : code.replaceAll("[^A-Za-z0-9_.-]", "_");
		}
	}

	// Build memo: the bounds are re-read when any of these inputs change, or
	// once the refresh interval has lapsed since the last read.
	private static final long BOUNDS_REFRESH_MS = 100;
	/**
	 * Zero forces a rebuild on the next logged-in tick, because now minus 0 always exceeds the
	 * refresh interval.
	 */
	private static long lastBuild; // ms epoch of the last read-pass
	private static Root builtRoot;
	private static int builtTopLevel;
	private static int builtTab;
	private static boolean builtResized;
	private static int[] builtInv;
	private static int[] builtPanes;
	private static int[] builtScrollRects;

	// One CHROME_READ summary line is logged after this many logged-in frames.
	private static final int VERDICT_FRAME = 60;
	/**
	 * Counts every logged-in tick, including those that reuse the memo. It is never reset on
	 * logout, so the summary can fire after frames spread across sessions.
	 */
	private static int loggedInFrames;
	/**
	 * Never cleared, so the summary line is logged once per process.
	 */
	private static boolean verdictEmitted;
	// Whether each chrome part was ever seen, reported in the summary line
	private static boolean sawSidePanel;
	private static boolean sawMinimap;
	private static boolean sawOrbs;
	private static boolean sawChat;
	private static boolean sawViewport;

	// Active-tab transitions are logged on change only, at debug level
	private static int lastActiveTab = Integer.MIN_VALUE;

	private MobileChromeBridge() { }

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/**
	 * Per-frame entry point. Bounds reads are best-effort; null is always valid.
	 */
	public static void tick(Client c)
	{
		// The whole tick is fenced: an escape only loses the chrome snapshot.
		try
		{
			tickImpl(c);
		}
		catch (RuntimeException e)
		{
			BridgeFaults.note("MobileChromeBridge.tick", e);
		}
	}

	private static void tickImpl(Client c)
	{
		if (!ENABLED || c == null)
		{
			return;
		}

		// Fatal state: short-circuit before any client read.
		String fatal = fatalCode;
		if (fatal != null)
		{
			// The code is inserted raw; this depends on the sanitizing in noteFatalError.
			publishSnapshot("{\"enabled\":true,\"loggedIn\":false"
				+ ",\"fatalError\":true,\"fatalCode\":\"" + fatal + "\"}");
			return;
		}

		// Logged-out ticks drop the memo so the next session reads fresh bounds.
		GameState state = c.getGameState();
		boolean loggedIn = state == GameState.LOGGED_IN;
		if (!loggedIn)
		{
			lastBuild = 0;
			// Precedence: reconnecting, then session given up, then plain login screen, then any
			// other logged-out state.
			publishSnapshot(
				HeadlessLogin.isReconnecting()
					? "{\"enabled\":true,\"loggedIn\":false,\"reconnecting\":true}"
					: HeadlessLogin.hasGivenUp()
						? "{\"enabled\":true,\"loggedIn\":false,\"loginScreen\":true"
							+ ",\"sessionExpired\":true}"
						: state == GameState.LOGIN_SCREEN
							? "{\"enabled\":true,\"loggedIn\":false,\"loginScreen\":true}"
							: "{\"enabled\":true,\"loggedIn\":false}");
			return;
		}

		boolean resized = safeResized(c);
		Root root = resolveRoot(c, resized);
		int topLevel = safeTopLevel(c);
		// Returns -1 when the read fails. That differs from any real tab value and so also
		// triggers a rebuild.
		int activeTab = safeVarc(c, 171);
		int[] stones = stonesFor(root);

		// Compared by content below with Arrays.equals, where two nulls count as equal.
		int[] inv = JavaBridge.getInventoryBounds();
		int[] panes = JavaBridge.getReorderPaneBounds();
		int[] scrollRects = JavaBridge.getScrollableRects();

		loggedInFrames++;
		// Inputs changed or the interval lapsed -> read and publish now;
		// otherwise the previous snapshot stands.
		long now = System.currentTimeMillis();
		// Comparison is strict. With steady inputs and frames about 16.7 ms apart, a rebuild
		// happens roughly every seventh frame, at about 116.7 ms.
		if (root != builtRoot || topLevel != builtTopLevel
			|| activeTab != builtTab || resized != builtResized
			|| !Arrays.equals(inv, builtInv)
			|| !Arrays.equals(panes, builtPanes)
			|| !Arrays.equals(scrollRects, builtScrollRects)
			|| now - lastBuild > BOUNDS_REFRESH_MS)
		{
			lastBuild = now;
			builtRoot = root;
			builtTopLevel = topLevel;
			builtTab = activeTab;
			builtResized = resized;
			builtInv = inv;
			builtPanes = panes;
			builtScrollRects = scrollRects;
			int minimapId = idMinimap(root);
			int mapContainerId = idMapContainer(root);
			int orbsId = idOrbs(root);
			int sidePanelsId = idSidePanels(root);
			int sideContainerId = idSideContainer(root);
			int chatId = idChat(root);
			StringBuilder sb = new StringBuilder(640);
			sb.append("{\"enabled\":true,\"loggedIn\":true")
				.append(",\"rootKind\":\"").append(root.name()).append('"')
				.append(",\"topLevelId\":").append(topLevel)
				.append(",\"resized\":").append(resized)
				.append(",\"activeTab\":").append(activeTab)
				.append(",\"inCombat\":").append(inCombat(c));
			int[] vp = viewport(c);
			boolean vpOk = vp != null;
			sb.append(",\"viewport\":");
			appendBounds(sb, vp);
			sb.append(",\"tabs\":[");
			for (int i = 0; i < stones.length; i++)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				appendBounds(sb, boundsOf(c, stones[i]));
			}
			sb.append(']');

			int[] sidePanel = boundsOf(c, sidePanelsId);
			int[] sideContainer = boundsOf(c, sideContainerId);
			int[] minimap = boundsOf(c, minimapId);
			int[] mapContainer = boundsOf(c, mapContainerId);
			int[] orbs = boundsOf(c, orbsId);
			int[] chat = boundsOf(c, chatId);
			sb.append(",\"sidePanel\":");
			appendBounds(sb, sidePanel);
			sb.append(",\"sideContainer\":");
			appendBounds(sb, sideContainer);

			sb.append(",\"minimap\":");
			appendBounds(sb, minimap);
			sb.append(",\"mapContainer\":");
			appendBounds(sb, mapContainer);

			sb.append(",\"orbs\":");
			appendBounds(sb, orbs);

			sb.append(",\"chat\":");
			appendBounds(sb, chat);

			// Inventory grid bounds; null unless a well-formed, non-empty rect.
			sb.append(",\"inv\":");
			// Only an array of exactly four ints with positive width and height is emitted.
			// Anything else is written as null.
			appendBounds(sb,
				inv != null && inv.length == 4 && inv[2] > 0 && inv[3] > 0 ? inv : null);

			// Reorder pane bounds as [x,y,w,h] quads.
			sb.append(",\"reorderPanes\":[");
			if (panes != null)
			{
				// A trailing partial quad is dropped. A 10-int array yields two quads and ignores
				// the last two ints. The quads are written as given, without the HudStrip.toShown
				// conversion that appendBounds applies.
				for (int i = 0; i + 3 < panes.length; i += 4)
				{
					if (i > 0)
					{
						sb.append(',');
					}
					sb.append('[').append(panes[i])
						.append(',').append(panes[i + 1])
						.append(',').append(panes[i + 2])
						.append(',').append(panes[i + 3]).append(']');
				}
			}
			sb.append(']');

			// Scroll-region bounds as [x,y,w,h] quads.
			sb.append(",\"scrollRects\":[");
			if (scrollRects != null)
			{
				for (int i = 0; i + 3 < scrollRects.length; i += 4)
				{
					if (i > 0)
					{
						sb.append(',');
					}
					sb.append('[').append(scrollRects[i])
						.append(',').append(scrollRects[i + 1])
						.append(',').append(scrollRects[i + 2])
						.append(',').append(scrollRects[i + 3]).append(']');
				}
			}
			sb.append("]}");

			publishSnapshot(sb.toString());

			// These flags are sticky and only update on rebuild passes. The minimap counts as seen
			// if either the minimap or its container was readable.
			sawSidePanel |= sidePanel != null;
			sawMinimap |= minimap != null || mapContainer != null;
			sawOrbs |= orbs != null;
			sawChat |= chat != null;
			sawViewport |= vpOk;
		}
		// Runs every logged-in tick, whether or not the bounds were rebuilt.
		noteVerdict(c, root, topLevel, resized, activeTab, stones);
	}

	/**
	 * Telemetry: active-tab transition log (debug) plus the one-shot
	 * CHROME_READ summary line after {@link #VERDICT_FRAME} logged-in frames.
	 */
	private static void noteVerdict(Client c, Root root, int topLevel, boolean resized,
									int activeTab, int[] tabIds)
	{
		if (activeTab != lastActiveTab)
		{
			if (log.isDebugEnabled())
			{
				log.debug("[chrome] activeTab {} -> {} (root={})", lastActiveTab, activeTab, root);
			}
			lastActiveTab = activeTab;
		}

		if (verdictEmitted || loggedInFrames < VERDICT_FRAME)
		{
			return;
		}
		verdictEmitted = true;

		// four-way classification: present / hidden / absent / zero-size
		int present = 0;
		int hidden = 0;
		int absent = 0;
		int zeroSize = 0;
		for (int id : tabIds)
		{
			// Any value other than 0, 1 or 2 counts as zero-size.
			switch (classify(c, id))
			{
				case 0: present++; break;
				case 1: hidden++; break;
				case 2: absent++; break;
				default: zeroSize++; break;
			}
		}
		log.info("[chrome] CHROME_READ rootKind={} topLevel={} resized={} activeTab={}"
				 + " tabsTotal={} tabsPresent={} tabsHidden={} tabsAbsent={} tabsZeroSize={}"
				 + " sidePanel={} minimap={} orbs={} chat={} viewport={}",
			root, topLevel, resized, lastActiveTab, tabIds.length, present, hidden, absent, zeroSize,
			b01(sawSidePanel), b01(sawMinimap), b01(sawOrbs), b01(sawChat), b01(sawViewport));
	}

	/** Passive snapshot (no client call). */
	public static String getSnapshot()
	{
		return snapshotJson;
	}

	public static long getSnapshotSeq()
	{
		return snapshotSeq;
	}

	private static Root resolveRoot(Client c, boolean resized)
	{
		try
		{
			if (!resized)
			{
				return Root.FIXED;
			}
			// A failure yields NONE, which has no stones and no widget ids, so every bound is null
			// and "tabs" is empty.
			return Interfaces.stonesOnPreEoc(c) ? Root.PRE_EOC : Root.OSRS_STRETCH;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.resolveRoot", ex);
			return Root.NONE;
		}
	}

	private static int[] stonesFor(Root root)
	{
		switch (root)
		{
			case FIXED: return STONES_FIXED;
			case OSRS_STRETCH: return STONES_OSRS_STRETCH;
			case PRE_EOC: return STONES_PRE_EOC;
			default: return new int[0];
		}
	}

	private static int idMinimap(Root root)
	{
		// The fixed root has no minimap or map container id, so both report null and sawMinimap
		// can never become set there.
		return root == Root.PRE_EOC ? 10747926 : root == Root.OSRS_STRETCH ? 10551318 : NONE_ID;
	}

	private static int idMapContainer(Root root)
	{
		return root == Root.PRE_EOC ? 10747996 : root == Root.OSRS_STRETCH ? 10551391 : NONE_ID;
	}

	private static int idOrbs(Root root)
	{
		return root == Root.FIXED ? 35913753 : root == Root.OSRS_STRETCH ? 10551329
			: root == Root.PRE_EOC ? 10747937 : NONE_ID;
	}

	private static int idSidePanels(Root root)
	{
		return root == Root.FIXED ? 35913808 : root == Root.OSRS_STRETCH ? 10551371
			: root == Root.PRE_EOC ? 10747976 : NONE_ID;
	}

	/** Inner side-tab container; none on the fixed root. */
	private static int idSideContainer(Root root)
	{
		return root == Root.PRE_EOC ? 10748000 : root == Root.OSRS_STRETCH ? 10551369 : NONE_ID;
	}

	private static int idChat(Root root)
	{
		return root == Root.FIXED ? 35913739 : root == Root.OSRS_STRETCH ? 10551392
			: root == Root.PRE_EOC ? 10747997 : NONE_ID;
	}

	/**
	 * [x,y,w,h] via getBounds; null for a missing, hidden or zero-size widget,
	 * and for id -1.
	 */
	private static int[] boundsOf(Client c, int id)
	{
		if (id == NONE_ID)
		{
			return null;
		}
		// Per-widget fence so one failing widget does not lose the whole snapshot.
		try
		{
			Widget w = c.getWidget(id);
			// A hidden widget is reported the same way as a missing one.
			if (w == null || w.isHidden())
			{
				return null;
			}
			Rectangle b = w.getBounds();
			if (b == null || b.width <= 0 || b.height <= 0)
			{
				return null;
			}
			return new int[] { b.x, b.y, b.width, b.height };
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.boundsOf", ex);
			return null;
		}
	}

	/** 0 = present, 1 = hidden, 2 = absent, 3 = zero-size. */
	private static int classify(Client c, int id)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w == null)
			{
				return 2;
			}
			if (w.isHidden())
			{
				return 1;
			}
			Rectangle b = w.getBounds();
			return b == null || b.width <= 0 || b.height <= 0 ? 3 : 0;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.classify", ex);
			// A throw during classification is counted as absent.
			return 2;
		}
	}

	/** Viewport as [x,y,w,h]; null if any offset is negative or any extent is empty. */
	private static int[] viewport(Client c)
	{
		try
		{
			int xOff = c.getViewportXOffset();
			int yOff = c.getViewportYOffset();
			int w = c.getViewportWidth();
			int h = c.getViewportHeight();
			// A zero offset is accepted, but a zero width or height is not.
			return xOff < 0 || yOff < 0 || w <= 0 || h <= 0 ? null : new int[] { xOff, yOff, w, h };
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.viewport", ex);
			return null;
		}
	}

	private static void appendBounds(StringBuilder sb, int[] b)
	{
		if (b == null)
		{
			sb.append("null");
			return;
		}
		// root-local -> shown coordinates
		b = HudStrip.toShown(b);
		sb.append('[').append(b[0]).append(',').append(b[1]).append(',')
			.append(b[2]).append(',').append(b[3]).append(']');
	}

	private static boolean safeResized(Client c)
	{
		try
		{
			return c.isResized();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.safeResized", ex);
			// An unreadable resize flag is treated as the fixed root.
			return false;
		}
	}

	private static int safeTopLevel(Client c)
	{
		try
		{
			return c.getTopLevelInterfaceId();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.safeTopLevel", ex);
			return -1;
		}
	}

	private static int safeVarc(Client c, int varcId)
	{
		try
		{
			return c.getVarcIntValue(varcId);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.safeVarc", ex);
			return -1;
		}
	}

	private static int b01(boolean v)
	{
		return v ? 1 : 0;
	}

	/**
	 * Whether the local player appears to be in combat. An unreadable state
	 * is treated as combat.
	 */
	static boolean inCombat(Client c)
	{
		try
		{
			Player me = c.getLocalPlayer();
			if (me == null)
			{
				return false;
			}
			// A visible health bar means recent combat
			if (me.getHealthScale() > 0)
			{
				return true;
			}
			// Interacting with another player counts as combat
			Actor target = me.getInteracting();
			if (target instanceof Player)
			{
				return true;
			}
			// Interacting with an NPC that has a combat level or a health bar
			if (target instanceof NPC)
			{
				if (target.getCombatLevel() > 0 || target.getHealthScale() > 0)
				{
					return true;
				}
			}
			// Any NPC with a combat level that is interacting with us
			WorldView wv = c.getTopLevelWorldView();
			if (wv != null)
			{
				for (NPC n : wv.npcs())
				{
					// Uses identity comparison against the local player object.
					if (n != null && n.getInteracting() == me && n.getCombatLevel() > 0)
					{
						return true;
					}
				}
			}
			return false;
		}
		catch (RuntimeException e)
		{
			BridgeFaults.note("MobileChromeBridge.inCombat", e);
			// An unreadable state errs toward reporting combat.
			return true;
		}
	}
}
