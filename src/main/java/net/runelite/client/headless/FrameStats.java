package net.runelite.client.headless;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame-time statistics logged once per second: a summary of the frame intervals (dt) and binned
 * dt and jitter (change of dt from one frame to the next), with GC and heap figures. Every 10 s a
 * session histogram of the logged-in seconds is logged with dt and jitter percentiles.
 *
 * <p>Call {@link #onFrame} once per frame. Intervals at or above {@link #PAUSE_US} are counted as
 * pauses and kept out of the distribution. Bins are 20 per decade from 0.1 ms, with an overflow
 * bin from 1 s up whose percentiles read as the session max.
 */
public final class FrameStats
{
	private static final Logger log = LoggerFactory.getLogger(FrameStats.class);

	/** Number of bins, 0.1 ms through overflow. */
	static final int BUCKETS = 81;

	private static final int PER_DECADE = 20;
	private static final double BASE_MS = 0.1;
	// Most frame intervals kept per second for the summary line.
	private static final int TIMELINE_CAP = 1024;

	/**
	 * Intervals of 5 s or more count as pauses. They go into neither the bins nor the per-second
	 * timeline.
	 */
	private static final long PAUSE_US = 5_000_000;
	private static final long SECOND_NS = 1_000_000_000L;
	private static final long SESSION_EVERY_NS = 10 * SECOND_NS;

	private final long[] win = new long[TIMELINE_CAP];
	private int winN;
	private long winMaxUs, winJitMaxUs;
	private final long[] winDt = new long[BUCKETS];
	private final long[] winJit = new long[BUCKETS];

	private final long[] sesDt = new long[BUCKETS];
	private final long[] sesJit = new long[BUCKETS];
	private long sesMaxUs, sesJitMaxUs;
	private long pauses;

	private final List<GarbageCollectorMXBean> gcBeans = gcBeans();
	private long gcCountSeen, gcMsSeen;

	private boolean started;
	private long startNs, lastFrameNs;
	/**
	 * -1 means no usable previous interval, so the next recorded interval adds no jitter sample.
	 */
	private long lastDtUs = -1;
	private long lastSecondNs, lastSessionNs;

	public FrameStats()
	{
		long[] gc = gcTotals();
		gcCountSeen = gc[0];
		gcMsSeen = gc[1];
	}

	/** Record one frame. */
	public void onFrame(long nowNs, Client client)
	{
		if (!started)
		{
			// The first frame has no previous one to measure against.
			started = true;
			// Both log timers start at the first frame, so the first lines come one second and ten
			// seconds after it.
			lastSessionNs = lastSecondNs = startNs = nowNs;
		}
		else
		{
			// Integer division truncates, e.g. 16_666_999 ns becomes 16_666 us.
			record((nowNs - lastFrameNs) / 1000); // nanoseconds to microseconds
		}
		lastFrameNs = nowNs;

		if (nowNs - lastSecondNs >= SECOND_NS)
		{
			lastSecondNs = nowNs;
			logSecond(client.getFPS(), client.getGameState());
		}
		if (nowNs - lastSessionNs >= SESSION_EVERY_NS)
		{
			lastSessionNs = nowNs;
			logSession(nowNs);
		}
	}

	/**
	 * Fold one frame interval (microseconds) in. Pauses are excluded from the distribution and
	 * break the dt chain.
	 */
	void record(long dtUs)
	{
		if (dtUs >= PAUSE_US)
		{
			pauses++;
			// A pause breaks the chain, so the first interval after it is not compared with the
			// one before the pause.
			lastDtUs = -1;
			return;
		}
		// Past 1024 frames in one second, the summary line covers only the first 1024, while the
		// bins and max still count every frame.
		if (winN < win.length)
		{
			win[winN++] = dtUs;
		}
		winDt[bucket(dtUs)]++;
		winMaxUs = Math.max(winMaxUs, dtUs);
		if (lastDtUs >= 0)
		{
			long jitUs = Math.abs(dtUs - lastDtUs);
			winJit[bucket(jitUs)]++;
			winJitMaxUs = Math.max(winJitMaxUs, jitUs);
		}
		lastDtUs = dtUs;
	}

	private void logSecond(int fps, GameState gs)
	{
		log.info("[fpsprobe] fps={} gs={}", fps, gs);

		if (winN > 0)
		{
			long[] s = Arrays.copyOf(win, winN);
			Arrays.sort(s);
			long sum = 0;
			for (long v : s)
			{
				sum += v;
			}
			// Nearest-rank 95th percentile, rounded up
			int idx95 = Math.min(s.length - 1, Math.max(0, (int) Math.ceil(0.95 * s.length) - 1));
			log.info("[frameprobe] n={} min={} avg={} p95={} max={} gs={}",
					s.length, ms(s[0] / 1000.0), ms(sum / (double) s.length / 1000.0),
					ms(s[idx95] / 1000.0), ms(s[s.length - 1] / 1000.0), gs);
		}

		long[] gc = gcTotals();
		// Skipped when no frame was recorded this second. The GC baseline below still advances, so
		// gcN/gcMs on the next line cover only that next second.
		if (sum(winDt) > 0)
		{
			Runtime rt = Runtime.getRuntime();
			long committedMb = rt.totalMemory() >> 20;    // heap committed right now
			long usedMb = (rt.totalMemory() - rt.freeMemory()) >> 20;
			log.info("[framebins] dt={} jit={} max={} jitMax={} gcN={} gcMs={} heapMB={}/{} gs={}",
					bins(winDt), bins(winJit), ms(winMaxUs / 1000.0), ms(winJitMaxUs / 1000.0),
					delta(gc[0], gcCountSeen), delta(gc[1], gcMsSeen), usedMb, committedMb, gs);
		}
		gcCountSeen = gc[0];
		gcMsSeen = gc[1];

		// Session histogram merges in-game seconds only.
		if (gs == GameState.LOGGED_IN)
		{
			for (int i = 0; i < BUCKETS; i++)
			{
				sesDt[i] += winDt[i];
				sesJit[i] += winJit[i];
			}
			sesMaxUs = Math.max(sesMaxUs, winMaxUs);
			sesJitMaxUs = Math.max(sesJitMaxUs, winJitMaxUs);
		}
		// Start a fresh second.
		winN = 0;
		winMaxUs = winJitMaxUs = 0;
		Arrays.fill(winDt, 0L);
		Arrays.fill(winJit, 0L);
	}

	private void logSession(long nowNs)
	{
		long n = sum(sesDt);
		if (n == 0)
		{
			return;
		}
		long[] gc = gcTotals();
		log.info("[framehist] n={} p50={} p95={} p99={} p999={} max={} jit50={} jit95={} jit99={}"
						+ " pauses={} gcN={} gcMs={} up={}s scope=LOGGED_IN",
				n, ms(percentileMs(sesDt, 0.50, sesMaxUs)), ms(percentileMs(sesDt, 0.95, sesMaxUs)),
				ms(percentileMs(sesDt, 0.99, sesMaxUs)), ms(percentileMs(sesDt, 0.999, sesMaxUs)),
				ms(sesMaxUs / 1000.0), ms(percentileMs(sesJit, 0.50, sesJitMaxUs)),
				ms(percentileMs(sesJit, 0.95, sesJitMaxUs)), ms(percentileMs(sesJit, 0.99, sesJitMaxUs)),
				pauses, gc[0], gc[1], (nowNs - startNs) / SECOND_NS);
	}

	// Bin math. Bucket i covers [BASE * 10^(i/20), BASE * 10^((i+1)/20)) ms, about 12% wide; the
	// last bucket collects everything from 1 s up.

	/** Bin for a dt in microseconds. */
	static int bucket(long us)
	{
		if (us < BASE_MS * 1000)
		{
			return 0;
		}
		// For 16.6 ms, 16600 / 100 = 166 and log10 gives 2.22, times 20 is 44.4, so bin 44. For 1
		// s, 10000 gives 4 * 20 = 80, the overflow bin.
		int i = (int) Math.floor(PER_DECADE * Math.log10(us / (BASE_MS * 1000)));
		return Math.min(i, BUCKETS - 1);
	}

	/** Upper edge of bin {@code i} in ms. */
	static double upperEdgeMs(int i)
	{
		// Bin 44 has an upper edge of 0.1 * 10^2.25 = 17.78 ms.
		return BASE_MS * Math.pow(10.0, (i + 1) / (double) PER_DECADE);
	}

	/** p-th percentile (0..1) in ms, nearest rank; bins read as their upper edge, overflow as max. */
	static double percentileMs(long[] bins, double p, long maxUs)
	{
		long n = sum(bins);
		if (n == 0)
		{
			return 0;
		}
		// Nearest rank, rounded up, at least the first sample.
		long rank = Math.max(1, (long) Math.ceil(p * n));
		long cum = 0;
		for (int i = 0; i < bins.length; i++)
		{
			cum += bins[i];
			if (cum >= rank)
			{
				// The upper edge is capped at the max, so a percentile never reads above the
				// largest interval seen.
				return i == BUCKETS - 1 ? maxUs / 1000.0 : Math.min(upperEdgeMs(i), maxUs / 1000.0);
			}
		}
		return maxUs / 1000.0;
	}

	/** Sparse "bin:count" list, skipping empty bins. */
	static String bins(long[] bins)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < bins.length; i++)
		{
			if (bins[i] == 0)
			{
				continue;
			}
			if (b.length() > 0)
			{
				b.append(',');
			}
			b.append(i).append(':').append(bins[i]);
		}
		return b.length() == 0 ? "-" : b.toString();
	}

	private static long sum(long[] a)
	{
		long s = 0;
		for (long v : a)
		{
			s += v;
		}
		return s;
	}

	private static long delta(long now, long before)
	{
		// -1 propagates when GC beans are unavailable.
		return now >= 0 && before >= 0 ? now - before : -1;
	}

	private static String ms(double ms)
	{
		return String.format(Locale.ROOT, "%.2f", ms);
	}

	private static List<GarbageCollectorMXBean> gcBeans()
	{
		try
		{
			return ManagementFactory.getGarbageCollectorMXBeans();
		}
		catch (Throwable t)
		{
			log.info("[framebins] no GC MXBeans ({}); gcN/gcMs read -1", t.toString());
			return null;
		}
	}

	/** {collection count, collection time ms} summed over collectors. */
	private long[] gcTotals()
	{
		if (gcBeans == null)
		{
			return new long[]{-1, -1};
		}
		long count = 0, ms = 0;
		for (GarbageCollectorMXBean b : gcBeans)
		{
			// getCollectionCount and getCollectionTime return -1 when undefined, which would
			// otherwise reduce the totals.
			count += Math.max(0, b.getCollectionCount());
			ms += Math.max(0, b.getCollectionTime());
		}
		return new long[]{count, ms};
	}
}
