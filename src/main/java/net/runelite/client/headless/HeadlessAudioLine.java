package net.runelite.client.headless;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * A {@link SourceDataLine} that hands what is written to it to a {@link HeadlessAudio.Sink}
 * when output is enabled.
 * <p>
 * The buffer is a direct byte buffer so a sink can read the very same bytes. Its head holds the
 * write, read and flush positions, followed by the samples. With no sink attached, the read
 * position is advanced at the line's sample rate as if something were playing it.
 */
final class HeadlessAudioLine implements SourceDataLine
{
	/**
	 * Byte offsets in the shared buffer: the write, read and flush positions, and the start of the
	 * samples. The positions only grow; they wrap into the ring by the capacity.
	 */
	static final int WRITE_POS = 0;
	static final int READ_POS = 8;
	static final int FLUSH_POS = 16;
	/**
	 * The positions take the first 24 bytes; samples begin at byte 64.
	 */
	static final int DATA = 64;

	/**
	 * Used when no buffer size was asked for and the line info gives no maximum.
	 */
	private static final int DEFAULT_BUFFER_BYTES = 16384;

	/**
	 * Pause before trying for a sink again.
	 */
	private static final long SINK_RETRY_NANOS = 2_000_000_000L;

	/**
	 * How long write may wait for room before it returns what it wrote so far.
	 */
	private static final long WRITE_STALL_NANOS = 500_000_000L;

	/**
	 * Granularity of write's wait for room.
	 */
	private static final long WRITE_WAIT_NANOS = 2_000_000L;

	/**
	 * Range of the master gain control.
	 */
	private static final float MIN_GAIN_DB = -80f, MAX_GAIN_DB = 6.0206f;

	/**
	 * Acquire and release order the accesses, so a sink reading the write position on another
	 * thread also sees the samples written before it.
	 */
	private static final VarHandle POSITION = MethodHandles.byteBufferViewVarHandle(
		long[].class, ByteOrder.nativeOrder());

	private final DataLine.Info info;
	private final AudioFormat defaultFormat;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

	private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN,
		MIN_GAIN_DB, MAX_GAIN_DB, .01f, 0, 0f, "dB") {};

	private AudioFormat format;
	private int capacity;
	/**
	 * The whole shared buffer - the position header followed by the samples. This is what a sink is
	 * handed.
	 */
	private ByteBuffer ring;
	/**
	 * The samples after the header, as their own view.
	 */
	private ByteBuffer samples;
	/**
	 * Total bytes ever written.
	 */
	private long writePos;

	private boolean open;
	private boolean started;

	/**
	 * Attached while audio can play, given back when it cannot.
	 */
	private HeadlessAudio.Sink sink;
	private long sinkHandle;

	/**
	 * Time up to which the read position has been advanced while no sink is attached.
	 */
	private long drainedToNanos;

	/**
	 * Earliest time to try for a sink again.
	 */
	private long nextSinkTryNanos;

	/**
	 * Greatest sample level written since the last report.
	 */
	private int peak;

	HeadlessAudioLine(DataLine.Info info, AudioFormat defaultFormat)
	{
		this.info = info;
		this.defaultFormat = defaultFormat;
	}

	@Override
	public void open() throws LineUnavailableException
	{
		open(defaultFormat, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public void open(AudioFormat audioFormat) throws LineUnavailableException
	{
		open(audioFormat, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public void open(AudioFormat audioFormat, int bufferSize) throws LineUnavailableException
	{
		if (!HeadlessMixerProvider.isPlayable(audioFormat))
		{
			throw new IllegalArgumentException("unsupported format: " + audioFormat);
		}

		synchronized (this)
		{
			if (open)
			{
				// A second open is ignored. The format and buffer stay as they were.
				return;
			}

			int frameSize = audioFormat.getFrameSize();
			int requested = bufferSize != AudioSystem.NOT_SPECIFIED ? bufferSize : requestedBufferSize();
			// Stay whole frames, so nothing splits mid-frame.
			capacity = Math.max(frameSize, requested - requested % frameSize);
			// Header, then the samples, with eight bytes of slack for aligning the buffer to eight.
			var blob = ByteBuffer.allocateDirect(DATA + capacity + 8).alignedSlice(8);
			ring = blob;
			samples = blob.duplicate();
			samples.position(DATA);
			samples = samples.slice();

			format = audioFormat;
			writePos = 0;
			open = true;
		}
		HeadlessAudio.lineOpened(this);
		notifyListeners(LineEvent.Type.OPEN);
	}

	private int requestedBufferSize()
	{
		int max = info.getMaxBufferSize();
		return max != AudioSystem.NOT_SPECIFIED ? max : DEFAULT_BUFFER_BYTES;
	}

	@Override
	public void start()
	{
		synchronized (this)
		{
			if (!open || started)
			{
				return;
			}
			started = true;
			// The drain clock starts now, so time spent stopped is not drained.
			drainedToNanos = System.nanoTime();
			nextSinkTryNanos = drainedToNanos;
			service();
		}
		notifyListeners(LineEvent.Type.START);
	}

	@Override
	public void stop()
	{
		synchronized (this)
		{
			if (!started)
			{
				return;
			}
			started = false;
			detachSink();
		}
		notifyListeners(LineEvent.Type.STOP);
	}

	@Override
	public void close()
	{
		boolean wasStarted;

		synchronized (this)
		{
			if (!open)
			{
				return;
			}
			wasStarted = started;
			started = false;
			detachSink();
			open = false;
			ring = null;
			samples = null;
		}
		HeadlessAudio.lineClosed(this);
		if (wasStarted)
		{
			notifyListeners(LineEvent.Type.STOP);
		}
		notifyListeners(LineEvent.Type.CLOSE);
	}

	/**
	 * Called by HeadlessAudio when the output gate flips.
	 */
	void outputChanged()
	{
		synchronized (this)
		{
			if (!started)
			{
				return;
			}

			if (!HeadlessAudio.outputEnabled())
			{
				detachSink();
			}
			else if (sinkHandle == 0)
			{
				// Try now rather than waiting out a cooldown set while output was off.
				nextSinkTryNanos = System.nanoTime();
				service();
			}
		}
	}

	private void detachSink()
	{
		if (sinkHandle != 0)
		{
			sink.close(sinkHandle);
			sinkHandle = 0;
			// The drain clock restarts, so time spent with a sink is never counted as drained.
			drainedToNanos = System.nanoTime();
		}
	}

	/**
	 * Without a sink, advance the read position for elapsed time, and attach a sink when output is
	 * enabled and the retry cooldown has passed.
	 */
	private void service()
	{
		if (!started || sinkHandle != 0)
		{
			return;
		}

		long now = System.nanoTime();
		int frameSize = format.getFrameSize();
		// Whole frames elapsed, say 0.5 s at 22050 Hz gives 11025. The clock moves on only by the
		// time those frames account for, so the fraction left over carries into the next call.
		long frames = (long) ((now - drainedToNanos) / 1e9 * format.getSampleRate());
		if (frames > 0)
		{
			long read = Math.max(position(READ_POS), position(FLUSH_POS));
			// Clamped to writePos so reading never passes what was written.
			setPosition(READ_POS, Math.min(writePos, read + frames * frameSize));
			drainedToNanos += (long) (frames * 1e9 / format.getSampleRate());
		}

		if (HeadlessAudio.outputEnabled() && (now - nextSinkTryNanos) >= 0)
		{
			// The cooldown is set before trying, so a failed attempt, a null sink or a 0 handle,
			// waits two seconds.
			nextSinkTryNanos = now + SINK_RETRY_NANOS;
			sink = HeadlessAudio.sink();
			// The sink gets the whole ring, header included. A handle of 0 means no sink.
			sinkHandle = sink == null ? 0
				: sink.open(ring, capacity, Math.round(format.getSampleRate()), format.getChannels());
		}
	}

	@Override
	public int write(byte[] bytes, int offset, int length)
	{
		// Only whole frames. Before any open the frame size is taken as 1.
		if (length % frameSizeOrOne() != 0)
		{
			throw new IllegalArgumentException("not a whole frame: " + length);
		}

		int written = 0;
		long waitedSince = 0;
		while (written < length)
		{
			int wrote;
			synchronized (this)
			{
				if (!open)
				{
					return written;
				}
				service();
				// Counts from the read position only, so after a flush writing still waits until a
				// sink has read past the old data.
				wrote = Math.min(length - written, writableBytes());
				if (wrote > 0)
				{
					copyIn(bytes, offset + written, wrote);
				}
				else if (!started)
				{
					// Not started and full - nothing will open space, so don't block.
					return written;
				}
			}

			if (wrote > 0)
			{
				written += wrote;
				waitedSince = 0;
				continue;
			}

			// Full and still started - wait for room to open as the buffer drains.
			long now = System.nanoTime();
			// waitedSince 0 means not waiting yet. A wait longer than WRITE_STALL_NANOS returns
			// the partial count.
			if (waitedSince == 0)
			{
				waitedSince = now;
			}
			else if (now - waitedSince > WRITE_STALL_NANOS)
			{
				return written;
			}
			LockSupport.parkNanos(WRITE_WAIT_NANOS);
		}
		return written;
	}

	private int frameSizeOrOne()
	{
		synchronized (this)
		{
			return format != null ? format.getFrameSize() : 1;
		}
	}

	private void copyIn(byte[] bytes, int offset, int length)
	{
		byte[] source = bytes;
		int from = offset;
		// Gain in dB to a linear factor.
		float linear = gain.getValue() == 0 ? 1f : (float) Math.pow(10, gain.getValue() / 20);
		if (linear != 1f)
		{
			// Our own bytes, not the caller's.
			source = applyGain(bytes, offset, length, linear);
			from = 0;
		}
		peak = Math.max(peak, peakOf(source, from, length));

		// Wraps in two puts. With capacity 16384, writePos 16000 and 1024 bytes: 384 go at offset
		// 16000, 640 at offset 0. Without a wrap the second put is empty.
		int at = (int) (writePos % capacity);
		int first = Math.min(length, capacity - at);
		samples.position(at);
		samples.put(source, from, first);
		samples.position(0);
		samples.put(source, from + first, length - first);
		writePos += length;
		// Published after the samples, with release, so a reader never sees a position ahead of
		// its bytes.
		setPosition(WRITE_POS, writePos);
	}

	/**
	 * Peak absolute sample value of a 16-bit little-endian PCM run. A trailing odd byte is ignored.
	 */
	private static int peakOf(byte[] bytes, int offset, int length)
	{
		int peak = 0;
		for (int i = offset; i + 1 < offset + length; i += 2)
		{
			// Low byte unsigned, high byte signed. Math.abs works on the widened int, so -32768
			// gives 32768.
			peak = Math.max(peak, Math.abs((short) (bytes[i] & 0xff | bytes[i + 1] << 8)));
		}
		return peak;
	}

	private static byte[] applyGain(byte[] bytes, int offset, int length, float linear)
	{
		byte[] out = new byte[length];
		for (int i = 0; i + 1 < length; i += 2)
		{
			int sample = (short) (bytes[offset + i] & 0xff | bytes[offset + i + 1] << 8);
			// Saturate rather than wrap. Clipping is audible; wrapping is a burst.
			int scaled = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * linear)));
			out[i] = (byte) scaled;
			out[i + 1] = (byte) (scaled >> 8);
		}
		return out;
	}

	/**
	 * Room left counting from whichever of the read and flush positions is further.
	 */
	private int freeBytes()
	{
		// With capacity 16384, writePos 20000, read 8000 and flush 20000, all 16384 bytes count as
		// free.
		return capacity - (int) (writePos - Math.max(position(READ_POS), position(FLUSH_POS)));
	}

	/**
	 * Room left counting from the read position only - a sink may still read up to the write position
	 * after a flush.
	 */
	private int writableBytes()
	{
		return capacity - (int) (writePos - position(READ_POS));
	}

	private long position(int field)
	{
		return (long) POSITION.getAcquire(ring, field);
	}

	private void setPosition(int field, long value)
	{
		POSITION.setRelease(ring, field, value);
	}

	@Override
	public synchronized int available()
	{
		if (!open)
		{
			return 0;
		}
		service();
		HeadlessAudio.statsTick();
		return freeBytes();
	}

	@Override
	public synchronized void flush()
	{
		if (open)
		{
			// Everything queued is dropped. Without a sink the read position jumps there as well.
			setPosition(FLUSH_POS, writePos);
			// With a sink, the sink moves the read position itself.
			if (sinkHandle == 0)
			{
				setPosition(READ_POS, writePos);
			}
		}
	}

	@Override
	public void drain()
	{
		while (true)
		{
			synchronized (this)
			{
				// Done once nothing remains beyond the further of the read and flush positions.
				if (!open || !started || freeBytes() == capacity)
				{
					return;
				}
				service();
			}
			LockSupport.parkNanos(WRITE_WAIT_NANOS);
		}
	}

	/**
	 * Summary of the line's state for diagnostics. Resets the peak level.
	 */
	synchronized String report()
	{
		if (!open)
		{
			return "closed";
		}
		int since = peak;
		peak = 0;
		return String.format("%.0f Hz %dch, %s, played %.1f s, peak %.3f",
			format.getSampleRate(), format.getChannels(),
			!started ? "stopped" : sinkHandle != 0 ? "playing" : "no output",
			getLongFramePosition() / format.getFrameRate(), since / 32768f);
	}

	@Override
	public synchronized boolean isOpen()
	{
		return open;
	}

	@Override
	public synchronized boolean isRunning()
	{
		return started;
	}

	@Override
	public synchronized boolean isActive()
	{
		return started;
	}

	@Override
	public synchronized AudioFormat getFormat()
	{
		return format != null ? format : defaultFormat;
	}

	@Override
	public synchronized int getBufferSize()
	{
		return open ? capacity : requestedBufferSize();
	}

	@Override
	public synchronized int getFramePosition()
	{
		return (int) getLongFramePosition();
	}

	@Override
	public synchronized long getLongFramePosition()
	{
		// The further of the read and flush positions.
		return open ? Math.max(position(READ_POS), position(FLUSH_POS)) / format.getFrameSize() : 0;
	}

	@Override
	public synchronized long getMicrosecondPosition()
	{
		return open ? (long) (getLongFramePosition() * 1_000_000d / format.getFrameRate()) : 0;
	}

	@Override
	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public DataLine.Info getLineInfo()
	{
		return info;
	}

	@Override
	public Control[] getControls()
	{
		return new Control[] {gain};
	}

	@Override
	public boolean isControlSupported(Control.Type control)
	{
		return FloatControl.Type.MASTER_GAIN.equals(control);
	}

	@Override
	public Control getControl(Control.Type control)
	{
		if (isControlSupported(control))
		{
			return gain;
		}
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
		LineEvent event = new LineEvent(this, type, AudioSystem.NOT_SPECIFIED);
		for (LineListener listener : listeners)
		{
			listener.update(event);
		}
	}
}
