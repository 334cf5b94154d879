package net.runelite.client.headless;

import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Skill;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-frame HUD snapshot bridge.
 *
 * While the client is logged in, this reads HUD state from the client at most
 * every REFRESH_MS -- hitpoints, prayer, run energy, special attack and a few
 * varps/varbits, the player's position and camera heading with nearby npc/player
 * dots, and the most recent chat messages -- and stores it as a JSON string,
 * available through {@link #getSnapshot()}. After VERDICT_FRAME logged-in frames
 * a one-time summary line is logged.
 *
 * Every client read is guarded so a failure is noted and replaced by a default.
 */
public final class HudDataBridge
{
	private static final Logger log = LoggerFactory.getLogger(HudDataBridge.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.huddata");

	/** Also log the full JSON snapshot with the summary line. */
	private static final boolean DUMP_SNAPSHOT = Boolean.getBoolean("runelite.huddata.dumpSnapshot");

	private static final int CHAT_MAX = 40;
	/** Cap on minimap dots. */
	private static final int DOT_MAX = 24;
	/** Square radius (tiles) around the player within which a dot is added. */
	private static final int DOT_RANGE = 32;
	private static final int VERDICT_FRAME = 120;
	private static final long REFRESH_MS = 200L;
	private static final String WELCOME = "Welcome to Old School RuneScape";

	/** The latest snapshot. */
	private static volatile String snapshotJson = "{\"enabled\":false}";
	/**
	 * The JSON carries seq + 1, the value getSeq returns once the refresh that built it has
	 * finished.
	 */
	private static volatile int seq;

	// Refresh timing, summary and change-detection state.
	private static long lastRefresh;
	private static int loggedInFrames;
	private static boolean verdictEmitted;
	private static boolean sawWelcome;
	private static long firstFingerprint = Long.MIN_VALUE;
	private static boolean live;

	private HudDataBridge()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** The latest JSON snapshot. */
	public static String getSnapshot()
	{
		return snapshotJson;
	}

	public static int getSeq()
	{
		return seq;
	}

	/** Client-thread refresh, called each frame by {@link HeadlessSeams#draw}. */
	public static void tick(Client c)
	{
		try
		{
			tickImpl(c);
		}
		catch (RuntimeException e)
		{
			BridgeFaults.note("HudDataBridge.tick", e);
		}
	}

	private static void tickImpl(Client c)
	{
		if (!ENABLED || c == null)
		{
			return;
		}

		// Not logged in: report loggedIn false and reset the refresh timer.
		if (c.getGameState() != GameState.LOGGED_IN)
		{
			snapshotJson = "{\"enabled\":true,\"loggedIn\":false}";
			// Zeroing the timer makes the first logged-in frame refresh immediately.
			lastRefresh = 0L;
			return;
		}
		// Counts every logged-in frame, throttled or not. The summary is checked only on
		// refreshing frames, so it appears on the first refresh at or after frame 120.
		loggedInFrames++;

		final long now = System.currentTimeMillis();
		// With <=, refreshes are more than 200 ms apart.
		if (now - lastRefresh <= REFRESH_MS)
		{
			return;
		}
		lastRefresh = now;

		// --- HUD state (each read guarded) ---
		final int hp = safeBoosted(c, Skill.HITPOINTS);
		final int hpMax = safeReal(c, Skill.HITPOINTS);
		final int pray = safeBoosted(c, Skill.PRAYER);
		final int prayMax = safeReal(c, Skill.PRAYER);
		// Energy 7543 gives 75. A failed read gives 0.
		final int energy = clampPct(safeEnergy(c) / 100);
		// Varp 300 at 1000 gives 100. A failed read (-1) truncates to 0 and reports 0.
		final int spec = clampPct(safeVarp(c, 300) / 10);
		final int run = safeVarp(c, 173);
		final int specEnabled = safeVarp(c, 301);
		// poison is varp 102; stamina is varbit 25.
		final int poison = safeVarp(c, 102);
		final int stamina = safeVarbit(c, 25);

		// Player position and camera heading.
		int px = Integer.MIN_VALUE;
		int py = Integer.MIN_VALUE;
		int plane = -1;
		final Player self = c.getLocalPlayer();
		if (self != null)
		{
			final WorldPoint wp = self.getWorldLocation();
			if (wp != null)
			{
				px = wp.getX();
				py = wp.getY();
				plane = wp.getPlane();
			}
		}
		final int mapAngle = safeMapAngle(c);

		// Nearby npc/player dots as [type,dx,dy] world deltas (type 1=npc, 2=player).
		int playerCount = 0;
		int npcCount = 0;
		final List<int[]> dots = new ArrayList<>();
		final WorldView wv = safeWorldView(c);
		if (wv != null && px != Integer.MIN_VALUE)
		{
			// Each loop has its own guard. A failure partway keeps the dots and counts gathered so
			// far.
			try
			{
				// Players are added before npcs, so at DOT_MAX 24 players can take every slot. The
				// counts include actors out of dot range or past the cap.
				for (Player p : wv.players())
				{
					// p != self keeps the local player out of both the count and the dots.
					if (p != null && p != self)
					{
						playerCount++;
						addDot(dots, 2, p, px, py);
					}
				}
			}
			catch (RuntimeException ex)
			{
				BridgeFaults.note("HudDataBridge.tickImpl.players", ex);
			}
			try
			{
				for (NPC n : wv.npcs())
				{
					if (n == null)
					{
						continue;
					}
					npcCount++;
					addDot(dots, 1, n, px, py);
				}
			}
			catch (RuntimeException ex)
			{
				BridgeFaults.note("HudDataBridge.tickImpl.npcs", ex);
			}
		}

		// Copy the message buffer; only the last CHAT_MAX messages go into the snapshot.
		final List<MessageNode> all = new ArrayList<>();
		try
		{
			for (MessageNode node : c.getMessages())
			{
				if (node != null)
				{
					all.add(node);
				}
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.tickImpl", ex);
		}
		final int from = Math.max(0, all.size() - CHAT_MAX);

		// --- build the snapshot JSON ---
		final StringBuilder sb = new StringBuilder(2048);
		sb.append("{\"enabled\":true,\"loggedIn\":true,\"seq\":").append(seq + 1);
		sb.append(",\"orbs\":{")
			.append("\"hp\":").append(hp).append(",\"hpMax\":").append(hpMax)
			.append(",\"pray\":").append(pray).append(",\"prayMax\":").append(prayMax)
			.append(",\"energy\":").append(energy).append(",\"spec\":").append(spec)
			.append(",\"run\":").append(run).append(",\"specEnabled\":").append(specEnabled)
			.append(",\"poison\":").append(poison).append(",\"stamina\":").append(stamina)
			.append('}');
		sb.append(",\"minimap\":{")
			.append("\"plane\":").append(plane)
			.append(",\"px\":").append(px).append(",\"py\":").append(py)
			.append(",\"mapAngle\":").append(mapAngle)
			.append(",\"players\":").append(playerCount).append(",\"npcs\":").append(npcCount)
			.append(",\"dots\":[");
		for (int i = 0; i < dots.size(); i++)
		{
			final int[] d = dots.get(i);
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append('[').append(d[0]).append(',').append(d[1]).append(',').append(d[2]).append(']');
		}
		sb.append("]}");
		sb.append(",\"chat\":[");
		boolean welcomeThisFrame = false;
		// Only the last CHAT_MAX messages are scanned for the welcome text. sawWelcome is never
		// cleared once set.
		for (int i = from; i < all.size(); i++)
		{
			final MessageNode node = all.get(i);
			// Enum names need no escaping, unlike name and value.
			final String type = node.getType() == null ? "" : node.getType().name();
			final String name = node.getName();
			final String value = node.getValue();
			if (value != null && value.contains(WELCOME))
			{
				welcomeThisFrame = true;
			}
			if (i > from)
			{
				sb.append(',');
			}
			sb.append("{\"type\":\"").append(type).append("\",\"name\":");
			appendEscaped(sb, name);
			sb.append(",\"value\":");
			appendEscaped(sb, value);
			sb.append(",\"ts\":").append(safeTs(node));
			sb.append('}');
		}
		sb.append("]}");

		final String json = sb.toString();
		snapshotJson = json;
		seq = seq + 1;
		sawWelcome |= welcomeThisFrame;

		// Any difference from the first fingerprint marks the data as live.
		final long fp = fingerprint(px, py, plane, mapAngle, dotsHash(dots), all.size());
		if (firstFingerprint == Long.MIN_VALUE)
		{
			firstFingerprint = fp;
		}
		else if (fp != firstFingerprint)
		{
			live = true;
		}

		if (!verdictEmitted && loggedInFrames >= VERDICT_FRAME)
		{
			verdictEmitted = true;
			log.info("[huddata] HUDDATA_READ chatN={} welcomeMsg={} hp={} hpMax={} pray={} prayMax={} energy={} spec={} run={} specEnabled={} plane={} px={} py={} mapAngle={} players={} npcs={} dots={} live={}",
				all.size(), toBit(sawWelcome), hp, hpMax, pray, prayMax, energy, spec, run, specEnabled,
				plane, px, py, mapAngle, playerCount, npcCount, dots.size(), toBit(live));
			if (DUMP_SNAPSHOT)
			{
				log.info("[huddata] SNAPSHOT {}", json);
			}
		}
	}

	/** Append one actor as a [type,dx,dy] delta dot, if in range and under the cap. */
	private static void addDot(List<int[]> dots, int type, Actor a, int px, int py)
	{
		// The cap is checked before the location is read. Plane is not compared; only x and y must
		// be within DOT_RANGE of the player.
		if (dots.size() >= DOT_MAX)
		{
			return;
		}
		final WorldPoint wp = a.getWorldLocation();
		if (wp == null)
		{
			return;
		}
		final int dx = wp.getX() - px;
		final int dy = wp.getY() - py;
		// Square range: a delta of (32, -32) is kept, (33, 0) is not.
		if (Math.abs(dx) <= DOT_RANGE && Math.abs(dy) <= DOT_RANGE)
		{
			dots.add(new int[] { type, dx, dy });
		}
	}

	private static long fingerprint(int px, int py, int plane, int mapAngle, long dotsHash, int chatSize)
	{
		long h = 1125899906842597L;
		h = 31L * h + px;
		h = 31L * h + py;
		h = 31L * h + plane;
		h = 31L * h + mapAngle;
		h = 31L * h + dotsHash;
		h = 31L * h + chatSize;
		return h;
	}

	private static long dotsHash(List<int[]> dots)
	{
		long h = 17L;
		for (int[] d : dots)
		{
			h = 31L * h + d[0];
			h = 31L * h + d[1];
			h = 31L * h + d[2];
		}
		return h;
	}

	/** Minimal JSON string escape; null is written as an empty string. */
	static void appendEscaped(StringBuilder sb, String s)
	{
		sb.append('"');
		if (s != null)
		{
			for (int i = 0; i < s.length(); i++)
			{
				final char ch = s.charAt(i);
				switch (ch)
				{
					case '"':
						sb.append("\\\"");
						break;
					case '\\':
						sb.append("\\\\");
						break;
					case '\n':
						sb.append("\\n");
						break;
					case '\r':
						sb.append("\\r");
						break;
					case '\t':
						sb.append("\\t");
						break;
					default:
						if (ch < 0x20)
						{
							sb.append(String.format("\\u%04x", (int) ch));
						}
						else
						{
							sb.append(ch);
						}
				}
			}
		}
		sb.append('"');
	}

	private static int clampPct(int v)
	{
		return v < 0 ? 0 : Math.min(v, 100);
	}

	private static int safeBoosted(Client c, Skill s)
	{
		try
		{
			return c.getBoostedSkillLevel(s);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeBoosted", ex);
			return -1;
		}
	}

	private static int safeReal(Client c, Skill s)
	{
		try
		{
			return c.getRealSkillLevel(s);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeReal", ex);
			return -1;
		}
	}

	private static int safeEnergy(Client c)
	{
		try
		{
			return c.getEnergy();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeEnergy", ex);
			return 0;
		}
	}

	private static int safeVarp(Client c, int id)
	{
		try
		{
			return c.getVarpValue(id);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeVarp", ex);
			return -1;
		}
	}

	private static int safeVarbit(Client c, int id)
	{
		try
		{
			return c.getVarbitValue(id);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeVarbit", ex);
			return -1;
		}
	}

	private static int safeMapAngle(Client c)
	{
		try
		{
			// Yaw 1024 gives 128. A failed read gives -1.
			return c.getCameraYaw() >> 3;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeMapAngle", ex);
			return -1;
		}
	}

	private static WorldView safeWorldView(Client c)
	{
		try
		{
			return c.getTopLevelWorldView();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeWorldView", ex);
			return null;
		}
	}

	private static int safeTs(MessageNode node)
	{
		try
		{
			return node.getTimestamp();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudDataBridge.safeTs", ex);
			return 0;
		}
	}

	private static int toBit(boolean v)
	{
		return v ? 1 : 0;
	}
}
