package net.runelite.client.headless;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Headless audio: open lines register here, and their output follows the window's foreground
 * state and the operator mute. The sink is the native backend, a WAV capture
 * (-Drunelite.audio.capture), or null when neither is available.
 */
public final class HeadlessAudio
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessAudio.class);

	/** Destination for a line's ring: the native backend or the WAV capture. */
	interface Sink
	{
		/** @return a handle for {@link #close} */
		long open(ByteBuffer ring, int capacity, int sampleRate, int channels);
		void close(long handle);
	}

	/**
	 * Forwards to the native backend. The probe in resolveSink decides whether it is used.
	 */
	private static final Sink NATIVE = new Sink()
	{
		@Override
		public long open(ByteBuffer ring, int capacity, int sampleRate, int channels)
		{
			return nOpen(ring, capacity, sampleRate, channels);
		}

		@Override
		public void close(long handle)
		{
			nClose(handle);
		}
	};

	// Every open line, registered from open() to close().
	private static final Set<HeadlessAudioLine> LINES = ConcurrentHashMap.newKeySet();
	/** Output switches run here, off the caller's thread, one at a time. */
	private static final ExecutorService SWITCHES = Executors.newSingleThreadExecutor(r ->
	{
		Thread t = new Thread(r, "audio-switches");
		t.setDaemon(true);
		return t;
	});

	// -Drunelite.audio.stats=true logs the report line every 5 s.
	private static final boolean STATS = Boolean.getBoolean("runelite.audio.stats");
	private static final long STATS_PERIOD_NANOS = 5_000_000_000L;
	private static long lastStatsNanos = System.nanoTime();
	static void statsTick()
	{
		// The first report comes no earlier than 5 s after the class loads.
		if (STATS && System.nanoTime() - lastStatsNanos > STATS_PERIOD_NANOS)
		{
			lastStatsNanos = System.nanoTime();
			log.info("[audio] {}", report());
		}
	}

	static String report()
	{
		// Calling sink() here resolves the sink if nothing has asked for it yet.
		if (sink() == null)
		{
			return "no output";
		}
		StringBuilder r = new StringBuilder(foreground ? "foreground" : "background");
		if (muted)
		{
			r.append(", muted");
		}
		for (HeadlessAudioLine line : LINES)
		{
			r.append(" | ").append(line.report());
		}
		return r.toString();
	}

	private HeadlessAudio()
	{
	}

	private static native long nOpen(ByteBuffer ring, int capacity, int sampleRate, int channels);

	private static native void nClose(long handle);

	// Window state and the operator mute, set from other threads and read by the lines.
	private static volatile boolean foreground = true;
	private static volatile boolean muted = Boolean.getBoolean("runelite.audio.muted");

	/** Output follows the window: a background window gets no output. */
	public static void setForeground(boolean inForeground)
	{
		foreground = inForeground;
		// outputChanged reads the volatile flags on the switch thread, so each queued run sees the
		// latest state, not the state when it was queued.
		SWITCHES.execute(HeadlessAudio::outputChanged);
	}

	/** The operator mute. */
	public static void setMuted(boolean isMuted)
	{
		muted = isMuted;
		SWITCHES.execute(HeadlessAudio::outputChanged);
	}

	/** Output plays only in the foreground and unmuted. */
	static boolean outputEnabled()
	{
		return foreground && !muted;
	}

	/** Tells every open line that the output state changed. */
	private static void outputChanged()
	{
		log.debug("[audio] output {} ({} line(s))", outputEnabled() ? "on" : "off", LINES.size());
		for (HeadlessAudioLine line : LINES)
		{
			line.outputChanged();
		}
	}

	/** Line registry: lines register on open and unregister on close. */
	static void lineOpened(HeadlessAudioLine line)
	{
		LINES.add(line);
	}

	static void lineClosed(HeadlessAudioLine line)
	{
		LINES.remove(line);
	}

	// Resolved once, on first demand, unless a test sets it; null means no output.
	private static volatile Sink sink;
	/**
	 * Guarded by the synchronized sink() and resetForTest(). Set before resolving, so resolution
	 * runs at most once, even if it yields null.
	 */
	private static boolean sinkResolved;

	/** The sink, resolved on first demand. */
	static synchronized Sink sink()
	{
		if (!sinkResolved)
		{
			sinkResolved = true;
			sink = HeadlessAudio.resolveSink();
		}
		return sink;
	}

	private static Sink resolveSink()
	{
		String capture = System.getProperty("runelite.audio.capture");
		// A capture path takes precedence over the native backend.
		if (capture != null)
		{
			// Capture mode: lines play into a WAV file.
			return new HeadlessAudioCapture(capture);
		}

		try
		{
			// Only UnsatisfiedLinkError is treated as no native backend.
			nClose(0); // fails if the native library is not loaded
			return NATIVE;
		}
		catch (UnsatisfiedLinkError e)
		{
			// Native library not loaded: no output.
			return null;
		}
	}

	/** tests only: swap the sink and clear the state. */
	static synchronized void resetForTest(Sink testSink)
	{
		sink = testSink;
		sinkResolved = true;
		foreground = true;
		muted = false;
		LINES.clear();
	}
}
