package net.runelite.client.headless;

import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.RuneLiteProperties;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostics for the mobile bridge: an engine report with the plugin list and a thread dump, and a watchdog that
 * logs a thread dump when the client's game cycle stops advancing.
 */
public final class DiagnosticsBridge
{
	private static final Logger log = LoggerFactory.getLogger(DiagnosticsBridge.class);

	/** How long the game cycle may stay unchanged before the watchdog reports a freeze. */
	static final long FREEZE_AFTER_MS = 20_000;

	/** How often the watchdog checks the game cycle. */
	private static final long POLL_MS = 2000;

	/** At most this many freezes get a thread dump per process. */
	private static final int MAX_FREEZE_DUMPS = 3;

	private static final int MAX_FRAMES = 48;

	private static final int MAX_DUMP_CHARS = 200_000;

	private static volatile PluginManager pluginManager;
	private static volatile Client client;
	/**
	 * Only read and written inside the synchronized init.
	 */
	private static Thread watchdog;

	// Written by the watchdog: the last game cycle seen, and when it last changed.
	private static volatile int lastCycle = Integer.MIN_VALUE;
	/**
	 * 0 means no cycle has been recorded. The engine report leaves out the cycle line until one
	 * has been.
	 */
	private static volatile long lastCycleChangeNs;

	// The game thread, found by name by the watchdog.
	private static volatile Thread gameThread;

	static final String GAME_THREAD_NAME = "Client";

	private static volatile ThreadMXBean threadBean;

	// Number of watchdog polls that have looked for the game thread, and the limit on them.
	private static int gameThreadSearches;
	/**
	 * gameThreadSearches is touched only by the watchdog thread.
	 */
	private static final int MAX_GAME_THREAD_SEARCHES = 30;

	private DiagnosticsBridge()
	{
	}

	/** Stores the plugin manager and client, and starts the watchdog the first time a client is given. */
	public static synchronized void init(PluginManager pm, Client c)
	{
		pluginManager = pm;
		client = c;
		// Later calls replace the plugin manager and client, which the watchdog rereads every
		// poll, but they never start a second watchdog.
		if (watchdog == null && c != null)
		{
			watchdog = new Thread(DiagnosticsBridge::watch, "rm-freeze-watchdog");
			watchdog.setDaemon(true);
			watchdog.start();
		}
	}

	/**
	 * The engine report as {@code {"names":[...],"text":"..."}}: the report text, and the player names it may
	 * contain so they can be redacted from it.
	 */
	public static String engineReport()
	{
		var names = new LinkedHashSet<String>();
		var sb = new StringBuilder(16384);
		try
		{
			appendEngine(sb, names);
		}
		catch (Throwable t)
		{
			// The report is still returned, with whatever was written before the failure.
			sb.append("(engine report failed: ").append(t).append(")\n");
		}

		var json = new StringBuilder(sb.length() + 64);
		json.append("{\"names\":[");
		boolean first = true;
		for (var n : names)
		{
			json.append(first ? "" : ",").append(BridgeJson.quoted(n));
			first = false;
		}
		json.append("],\"text\":").append(BridgeJson.quoted(sb.toString())).append('}');
		return json.toString();
	}

	private static void appendEngine(StringBuilder sb, Set<String> names)
	{
		var c = client;
		var rt = Runtime.getRuntime();
		sb.append("RuneLite ").append(RuneLiteProperties.getVersion());
		if (c != null)
		{
			var gs = c.getGameState();
			sb.append(" | ").append(gs);
			if (gs == GameState.LOGGED_IN || gs == GameState.LOADING || gs == GameState.HOPPING)
			{
				sb.append(" | world ").append(c.getWorld());
			}
		}
		// A shift by 20 turns bytes into MB, so 536870912 bytes prints as 512.
		sb.append(" | heap ").append((rt.totalMemory() - rt.freeMemory()) >> 20)
		.append('/').append(rt.maxMemory() >> 20).append(" MB\n");

		sb.append("Audio: ").append(HeadlessAudio.report()).append('\n');

		var fpsCap = MobileUiBridge.fpsCap();
		sb.append("Frame-rate cap: ").append(fpsCap > 0 ? fpsCap + " fps" : "none").append('\n');

		long changedNs = lastCycleChangeNs;
		if (c != null && changedNs != 0)
		{
			// 6500 ms prints as "unchanged for 6 s". Anything under 4000 ms counts as running.
			long stillMs = (System.nanoTime() - changedNs) / 1_000_000L;
			String how;
			if (gameThreadExited())
			{
				how = " (the game thread has exited)";
			}
			else
			{
				how = stillMs < 4_000 ? " (running)" : " (unchanged for " + stillMs / 1000 + " s)";
			}
			sb.append("Client cycle ").append(c.getGameCycle()).append(how).append('\n');
		}

		// Player names the report may contain, for redaction.
		addName(names, System.getenv("JX_DISPLAY_NAME"));
		if (c != null)
		{
			try
			{
				var me = c.getLocalPlayer();
				// A failure reading the local player is ignored so the report is still produced.
				if (me != null)
				{
					addName(names, me.getName());
				}
			}
			catch (RuntimeException ignored)
			{
			}
		}

		appendPlugins(sb);

		sb.append('\n').append(threadDump());
	}

	private static void addName(Set<String> names, String name)
	{
		// Names are trimmed and blanks dropped. The LinkedHashSet keeps first-seen order and drops
		// duplicates.
		if (name != null && !name.trim().isEmpty())
		{
			names.add(name.trim());
		}
	}

	/**
	 * Lists the Plugin Hub plugins with version, build and state, and the built-in plugins that are enabled and not
	 * hidden.
	 */
	private static void appendPlugins(StringBuilder sb)
	{
		var pm = pluginManager;
		if (pm == null)
		{
			sb.append("Plugins: (not loaded yet)\n");
			return;
		}

		var hub = new ArrayList<String>();
		var builtIn = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (var p : pm.getPlugins())
		{
			var d = p.getClass().getAnnotation(PluginDescriptor.class);
			var name = d != null ? d.name() : p.getClass().getSimpleName();
			boolean on = pm.isPluginEnabled(p);

			var jar = ExternalPluginManager.getJarData(p.getClass());
			// Plugins with jar data are listed whatever their state. Other plugins are listed only
			// when enabled and not hidden.
			if (jar != null)
			{
				var dd = ExternalPluginManager.getDisplayData(p.getClass());
				var hash = jar.getJarHash();
				hub.add("  " + name + " (" + jar.getInternalName() + ")"
					+ (dd != null && dd.getVersion() != null ? " v" + dd.getVersion() : "")
					+ (hash != null ? " build " + hash.substring(0, Math.min(8, hash.length())) : "")
					// Enabled but not active: the plugin has not been started.
					+ (on ? (pm.isPluginActive(p) ? " | on" : " | on, not started") : " | off"));
				continue;
			}
			if (on && (d == null || !d.hidden()))
			{
				builtIn.add(name);
			}
		}
		hub.sort(String.CASE_INSENSITIVE_ORDER);

		sb.append("Plugin Hub plugins (").append(hub.size()).append("):\n");
		for (var h : hub)
		{
			sb.append(h).append('\n');
		}
		sb.append("Built-in plugins on (").append(builtIn.size()).append("): ")
		.append(String.join(", ", builtIn)).append('\n');
	}

	/**
	 * Every thread with its state, locks and frames, deadlocked threads first. Falls back to plain stack traces when
	 * the thread MX bean is unavailable.
	 */
	static String threadDump()
	{
		var sb = new StringBuilder(32768);
		try
		{
			var mx = ManagementFactory.getThreadMXBean();
			long[] dead = mx.findDeadlockedThreads();
			var deadIds = new HashSet<Long>();
			if (dead != null)
			{
				for (long id : dead)
				{
					deadIds.add(id);
				}
			}
			var infos = mx.dumpAllThreads(true, true);

			// A fixed order, so two dumps list the threads the same way.
			Arrays.sort(infos, Comparator
				.comparing((ThreadInfo ti) -> !deadIds.contains(ti.getThreadId()))
				.thenComparing(ti -> ti.getThreadName(), String.CASE_INSENSITIVE_ORDER));

			sb.append("Threads (").append(infos.length).append("), deadlocked: ")
			.append(deadIds.isEmpty() ? "none" : deadIds.size() + " threads").append('\n');

			for (var ti : infos)
			{
				// The length is checked before each thread, so the dump can exceed MAX_DUMP_CHARS
				// by one thread's text plus the cut note.
				if (sb.length() > MAX_DUMP_CHARS)
				{
					sb.append("... (thread dump cut at ").append(MAX_DUMP_CHARS).append(" characters)\n");
					break;
				}
				appendThread(sb, ti, deadIds.contains(ti.getThreadId()));
			}
		}
		catch (Throwable t)
		{
			// Partial output from the failed attempt is discarded before the fallback dump.
			sb.setLength(0);
			sb.append("(lock details unavailable: ").append(t.getClass().getSimpleName()).append(")\n");
			var all = new ArrayList<>(Thread.getAllStackTraces().entrySet());
			all.sort(Comparator.comparing(e -> e.getKey().getName(), String.CASE_INSENSITIVE_ORDER));
			sb.append("Threads (").append(all.size()).append(")\n");
			for (var e : all)
			{
				if (sb.length() > MAX_DUMP_CHARS)
				{
					sb.append("... (thread dump cut at ").append(MAX_DUMP_CHARS).append(" characters)\n");
					break;
				}
				var thread = e.getKey();
				sb.append('"').append(thread.getName()).append('"').append(thread.isDaemon() ? " daemon " : " ")
				.append(thread.getState()).append('\n');
				appendFrames(sb, e.getValue(), null);
			}
		}
		return sb.toString();
	}

	private static void appendThread(StringBuilder sb, ThreadInfo ti, boolean deadlocked)
	{
		sb.append('"').append(ti.getThreadName()).append('"').append(ti.isDaemon() ? " daemon " : " ")
			.append(ti.getThreadState());
		if (ti.isInNative())
		{
			sb.append(" (in native)");
		}
		if (deadlocked)
		{
			sb.append(" DEADLOCKED");
		}
		var lock = ti.getLockInfo();
		if (lock != null)
		{
			sb.append(" on ").append(lock);
			if (ti.getLockOwnerName() != null)
			{
				sb.append(" held by \"").append(ti.getLockOwnerName()).append('"');
			}
		}
		sb.append('\n');
		appendFrames(sb, ti.getStackTrace(), ti.getLockedMonitors());
	}

	private static void appendFrames(StringBuilder sb, StackTraceElement[] frames, MonitorInfo[] held)
	{
		int n = Math.min(frames.length, MAX_FRAMES);
		for (int i = 0; i < n; i++)
		{
			sb.append("\tat ").append(frames[i]).append('\n');
			// Held monitors are listed under the frame that locked them.
			if (held != null)
			{
				for (var m : held)
				{
					// A monitor is matched to the frame index at which it was locked. Monitors
					// locked below the first MAX_FRAMES frames are not shown.
					if (m.getLockedStackDepth() == i)
					{
						sb.append("\t- holds ").append(m).append('\n');
					}
				}
			}
		}
		if (frames.length > n)
		{
			sb.append("\t... ").append(frames.length - n).append(" more\n");
		}
	}


	/**
	 * CPU time used by the game thread in nanoseconds, or -1 while the thread or the thread MX bean is not known.
	 */
	static long gameThreadCpuNanos()
	{
		var t = gameThread;
		var bean = threadBean;
		if (t == null || bean == null)
		{
			return -1;
		}
		try
		{
			// Returns -1 when the JVM has CPU time measurement turned off.
			return bean.getThreadCpuTime(t.getId());
		}
		catch (Throwable e)
		{
			return -1;
		}
	}

	private static ThreadMXBean fetchThreadBean()
	{
		try
		{
			return ManagementFactory.getThreadMXBean();
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	private static boolean gameThreadExited()
	{
		Thread t = gameThread;
		return t != null && !t.isAlive();
	}

	/** Finds a live thread by name, searching all threads from the root thread group down. */
	static Thread findThread(String name)
	{
		var root = Thread.currentThread().getThreadGroup();
		// Walks up to the root group so threads in every group are searched.
		for (; root.getParent() != null; root = root.getParent())
		{
		}

		// Sixteen spare slots leave room for threads started after the count. enumerate drops any
		// thread that does not fit.
		var all = new Thread[root.activeCount() + 16];
		int n = root.enumerate(all, true);
		for (int i = 0; i < n; i++)
		{
			if (name.equals(all[i].getName()))
			{
				return all[i];
			}
		}
		return null;
	}

	/**
	 * Polls the game cycle and, when it stays unchanged for {@link #FREEZE_AFTER_MS} while the game is running, logs
	 * a thread dump, for at most {@link #MAX_FREEZE_DUMPS} freezes.
	 */
	private static void watch()
	{
		int dumps = 0;
		boolean frozen = false;
		boolean checkFailed = false;

		long lastPollNs = System.nanoTime();

		while (true)
		{
			try
			{
				Thread.sleep(POLL_MS);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the watchdog for good. The watchdog field stays set, so init
				// never starts another.
				return;
			}

			try
			{
				long now = System.nanoTime();
				var c = client;
				// A gap well over one poll means the whole process was held up, so the unchanged cycle is not a freeze.
				boolean heldUp = now - lastPollNs > POLL_MS * 3 * 1_000_000L;
				lastPollNs = now;
				if (c == null)
				{
					continue;
				}

				int cycle = c.getGameCycle();
				// The first poll that sees a client sets the baseline, since lastCycleChangeNs is
				// still 0.
				if (cycle != lastCycle || heldUp || lastCycleChangeNs == 0)
				{
					if (frozen && cycle != lastCycle)
					{
						log.info("[freeze] the client thread is running again after {} s",
							(now - lastCycleChangeNs) / 1_000_000_000L);
					}
					frozen = false;
					lastCycle = cycle;
					lastCycleChangeNs = now;
					// The game thread may start after the watchdog, so it is looked for over a limited number of polls.
					if (gameThread == null && gameThreadSearches < MAX_GAME_THREAD_SEARCHES)
					{
						gameThreadSearches++;
						threadBean = threadBean != null ? threadBean : fetchThreadBean();
						gameThread = findThread(GAME_THREAD_NAME);
					}
					continue;
				}

				GameState gs = c.getGameState();
				// frozen stays set until the cycle moves, so one freeze is reported once. The
				// UNKNOWN and STARTING states are never treated as frozen.
				if (frozen
					|| gs == GameState.UNKNOWN
					|| gs == GameState.STARTING
					|| now - lastCycleChangeNs < FREEZE_AFTER_MS * 1_000_000L)
				{
					continue;
				}
				frozen = true;

				// Past the limit, freezes are still counted and still marked frozen, so recovery
				// is logged but no further dump is taken.
				if (dumps++ >= MAX_FREEZE_DUMPS)
				{
					continue;
				}
				if (gameThreadExited())
				{
					log.warn("[freeze] the game thread has exited ({}): the game can't go on until the app restarts; thread dump:\n{}", gs, threadDump());
					continue;
				}
				log.warn("[freeze] the client thread has not run for {} s ({}); thread dump:\n{}",
					(now - lastCycleChangeNs) / 1_000_000_000L, gs, threadDump());
			}
			catch (Throwable t)
			{
				// Logged only the first time.
				if (!checkFailed)
				{
					checkFailed = true;
					log.warn("[freeze] watchdog check failed", t);
				}
			}
		}
	}
}
