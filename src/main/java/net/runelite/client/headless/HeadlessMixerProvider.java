/*
 * Exposes a single audio mixer to the Java Sound AudioSystem. getMixerInfo advertises one
 * Mixer.Info, and getMixer hands back the one shared mixer for it. That mixer offers clips and
 * 16-bit signed little-endian source lines. It builds a fresh HeadlessAudioClip or
 * HeadlessAudioLine on every getLine and tracks the open ones by listening for each line's OPEN
 * and CLOSE events. It has no target lines, controls or synchronization, and opening or closing
 * the mixer itself only fires events to its own listeners.
 */
package net.runelite.client.headless;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Hands {@link AudioSystem} one mixer, whose clips are {@link HeadlessAudioClip}s and whose source data
 * lines are {@link HeadlessAudioLine}s, so the game's sound reaches {@link HeadlessAudio}.
 */
public final class HeadlessMixerProvider extends MixerProvider
{
	/**
	 * Anonymous subclass because Mixer.Info's constructor is protected; getMixer compares requests
	 * against this one instance.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Headless", "runelite", "Headless audio output", "1.0")
	{
	};

	/** Line format before the line is opened with one of its own. */
	private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(22050, 16, 2, true, false);

	/** A clip converts what it is opened with, so it takes signed and unsigned PCM of either byte order. */
	private static final DataLine.Info CLIP = new DataLine.Info(Clip.class, new AudioFormat[] {
		pcm(AudioFormat.Encoding.PCM_SIGNED, false), pcm(AudioFormat.Encoding.PCM_SIGNED, true),
		pcm(AudioFormat.Encoding.PCM_UNSIGNED, false), pcm(AudioFormat.Encoding.PCM_UNSIGNED, true),
	}, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/** A line plays only what {@link #isPlayable} accepts. */
	private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false),
	}, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/**
	 * One mixer is shared by every getMixer call, so all lines are tracked in one set.
	 */
	private static final Mixer MIXER = new HeadlessMixer();

	/** What a line plays as it is: signed 16-bit little-endian PCM with one or two channels. */
	static boolean isPlayable(AudioFormat format)
	{
		// For example, 22050 Hz stereo signed 16-bit little-endian passes, while 8-bit, big-endian
		// or six-channel input does not. The sample rate is not checked here.
		return AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) && format.getSampleSizeInBits() == 16
			&& !format.isBigEndian() && (format.getChannels() == 1 || format.getChannels() == 2);
	}

	private static AudioFormat pcm(AudioFormat.Encoding encoding, boolean bigEndian)
	{
		// Every field but encoding and byte order is NOT_SPECIFIED, which AudioFormat.matches
		// treats as any value, so each clip format accepts any rate, sample size and channel
		// count.
		return new AudioFormat(encoding, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, bigEndian);
	}

	@Override
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {INFO};
	}

	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		// A null info asks for the provider's default, which is this mixer. Mixer.Info equality is
		// identity, so only INFO itself passes.
		if (info != null && !INFO.equals(info))
		{
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return MIXER;
	}

	/** Source lines only; each {@link #getLine} gives a new line, and any number may be open at once. */
	private static final class HeadlessMixer implements Mixer
	{
		/**
		 * Lines currently open, added and removed by the listener that getLine attaches;
		 * getSourceLines reads it without locking.
		 */
		private final Set<Line> openLines = ConcurrentHashMap.newKeySet();
		/**
		 * Copied on write, so notifyListeners iterates a snapshot and a listener may add or remove
		 * listeners during a notification.
		 */
		private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
		/**
		 * Guarded by this mixer's monitor.
		 */
		private boolean open;

		@Override
		public Mixer.Info getMixerInfo()
		{
			return INFO;
		}

		@Override
		public Line.Info[] getSourceLineInfo()
		{
			return new Line.Info[] {CLIP, LINE};
		}

		@Override
		public Line.Info[] getTargetLineInfo()
		{
			return new Line.Info[0];
		}

		@Override
		public Line.Info[] getSourceLineInfo(Line.Info info)
		{
			// Keeps each of the mixer's own infos that is a special case of the request; asking
			// for plain DataLine.class matches both CLIP and LINE.
			List<Line.Info> matching = new ArrayList<>();
			for (Line.Info own : getSourceLineInfo())
			{
				if (info.matches(own))
				{
					matching.add(own);
				}
			}
			return matching.toArray(new Line.Info[0]);
		}

		@Override
		public Line.Info[] getTargetLineInfo(Line.Info info)
		{
			return new Line.Info[0];
		}

		@Override
		public boolean isLineSupported(Line.Info info)
		{
			return getSourceLineInfo(info).length > 0;
		}

		@Override
		public Line getLine(Line.Info info)
		{
			// A requested DataLine.Info stays the line's own, so its buffer size is the line's default.
			DataLine.Info asked = info instanceof DataLine.Info ? (DataLine.Info) info : null;
			Line line;
			// CLIP is tried first, so a request that matches both, such as plain DataLine.class,
			// gets a clip.
			if (info.matches(CLIP))
			{
				line = new HeadlessAudioClip(asked != null ? asked : CLIP);
			}
			else if (info.matches(LINE))
			{
				// The line's starting format comes from defaultFormat.
				line = new HeadlessAudioLine(asked != null ? asked : LINE, defaultFormat(asked));
			}
			else
			{
				// Target lines and any other kind this mixer lacks end here.
				throw new IllegalArgumentException("not supported: " + info);
			}
			// Keeps openLines in step with the line's own events; a line that is never opened
			// never appears in getSourceLines.
			line.addLineListener(e ->
			{
				if (e.getType() == LineEvent.Type.OPEN)
				{
					openLines.add(line);
				}
				else if (e.getType() == LineEvent.Type.CLOSE)
				{
					openLines.remove(line);
				}
			});
			return line;
		}

		/** The requested format when it is playable and complete, else the default. */
		private static AudioFormat defaultFormat(DataLine.Info asked)
		{
			AudioFormat[] formats = asked != null ? asked.getFormats() : new AudioFormat[0];
			// A request whose first format is 44100 Hz signed 16-bit little-endian stereo starts
			// at that format. LINE's own formats have rate NOT_SPECIFIED (-1), which fails the
			// rate test and gives DEFAULT_FORMAT, as does a missing request.
			return formats.length > 0 && isPlayable(formats[0]) && formats[0].getSampleRate() > 0 ? formats[0] : DEFAULT_FORMAT;
		}

		@Override
		public int getMaxLines(Line.Info info)
		{
			// NOT_SPECIFIED tells the caller there is no line limit; unsupported infos get 0.
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		@Override
		public Line[] getSourceLines()
		{
			// A snapshot: lines opened or closed afterwards are not reflected.
			return openLines.toArray(new Line[0]);
		}

		@Override
		public Line[] getTargetLines()
		{
			return new Line[0];
		}

		@Override
		public void synchronize(Line[] lines, boolean maintainSync)
		{
			// isSynchronizationSupported returns false, so these calls are refused.
			throw new IllegalArgumentException("synchronization not supported");
		}

		@Override
		public void unsynchronize(Line[] lines)
		{
			throw new IllegalArgumentException("synchronization not supported");
		}

		@Override
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
		{
			return false;
		}

		@Override
		public Line.Info getLineInfo()
		{
			return new Line.Info(Mixer.class);
		}

		@Override
		public void open()
		{
			// Only the flag flip is locked, and listeners are called after the monitor is
			// released. A repeat open returns early, so no second OPEN event fires.
			synchronized (this)
			{
				if (open)
				{
					return;
				}
				open = true;
			}
			notifyListeners(LineEvent.Type.OPEN);
		}

		@Override
		public void close()
		{
			// A close while already closed returns early and fires no CLOSE event.
			synchronized (this)
			{
				if (!open)
				{
					return;
				}
				open = false;
			}
			notifyListeners(LineEvent.Type.CLOSE);
		}

		@Override
		public synchronized boolean isOpen()
		{
			return open;
		}

		@Override
		public Control[] getControls()
		{
			return new Control[0];
		}

		@Override
		public boolean isControlSupported(Control.Type control)
		{
			return false;
		}

		@Override
		public Control getControl(Control.Type control)
		{
			// isControlSupported reports none, so any control request throws.
			throw new IllegalArgumentException("unsupported control: " + control);
		}

		@Override
		public void addLineListener(LineListener listener)
		{
			listeners.add(listener);
		}

		@Override
		public void removeLineListener(LineListener listener)
		{
			listeners.remove(listener);
		}

		private void notifyListeners(LineEvent.Type type)
		{
			// The event's source is the mixer itself, and its frame position is NOT_SPECIFIED.
			LineEvent event = new LineEvent(this, type, AudioSystem.NOT_SPECIFIED);
			for (LineListener listener : listeners)
			{
				listener.update(event);
			}
		}
	}
}
