package net.runelite.client.headless;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * An in-memory {@link javax.sound.sampled.Clip} that plays through
 * {@link HeadlessAudioLine}, with the looping and seek the line itself does not do.
 */
final class HeadlessAudioClip implements Clip
{
	/**
	 * Frames fed to the line at a time.
	 */
	private static final int CHUNK_FRAMES = 1024;

	/**
	 * Size of the line's buffer, in frames, when a clip is opened.
	 */
	private static final int BUFFER_FRAMES = 4096;

	private final DataLine.Info info;
	private final HeadlessAudioLine line;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

	private AudioFormat format;
	private byte[] data;
	private int frames;
	private int position;
	private int loopStart;
	private int loopEnd = -1;
	private int loopsLeft;
	private boolean open;
	private boolean running;
	/**
	 * Bumped by play() and stop(). A pump checks it to notice it was superseded.
	 */
	private long playback;
	/**
	 * The pump for the last play, whether it is still running or about to be interrupted. It is
	 * joined by the next one before that writes to the line - starting while this one is still writing
	 * would interleave two streams.
	 */
	private Thread lastPump;

	HeadlessAudioClip(DataLine.Info info)
	{
		this.info = info;
		this.line = new HeadlessAudioLine(info, new AudioFormat(22050, 16, 2, true, false));
	}

	@Override
	public void open(AudioInputStream stream) throws LineUnavailableException, IOException
	{
		AudioFormat source = stream.getFormat();
		AudioFormat target = source;
		if (!HeadlessMixerProvider.isPlayable(source))
		{
			// Convert to 16-bit signed little-endian PCM with at most two channels.
			target = new AudioFormat(source.getSampleRate(), 16, Math.min(source.getChannels(), 2), true, false);
		}
		try (AudioInputStream playable = target == source ? stream : AudioSystem.getAudioInputStream(target, stream))
		{
			openPcm(target, playable.readAllBytes());
		}
	}

	@Override
	public void open(AudioFormat audioFormat, byte[] bytes, int offset, int length) throws LineUnavailableException
	{
		try
		{
			// Frame length from bytes: 4096 bytes of 4-byte frames is 1024 frames.
			open(new AudioInputStream(new ByteArrayInputStream(bytes, offset, length), audioFormat,
				length / audioFormat.getFrameSize()));
		}
		catch (IOException e)
		{
			// A byte array does not reach an IO error.
			throw new IllegalArgumentException(e);
		}
	}

	private void openPcm(AudioFormat audioFormat, byte[] bytes) throws LineUnavailableException
	{
		synchronized (this)
		{
			if (open)
			{
				throw new IllegalStateException("already open");
			}
			int frameSize = audioFormat.getFrameSize();
			// The line opens first. If that throws, the clip stays closed with its old state.
			line.open(audioFormat, BUFFER_FRAMES * frameSize);
			format = audioFormat;
			data = bytes;
			// A trailing partial frame is not counted.
			frames = bytes.length / frameSize;
			position = 0;
			loopStart = 0;
			loopEnd = -1;
			loopsLeft = 0;
			open = true;
		}
		notifyListeners(LineEvent.Type.OPEN);
	}

	@Override
	public void start()
	{
		play(0);
	}

	@Override
	public void loop(int count)
	{
		play(count);
	}

	private void play(int loops)
	{
		synchronized (this)
		{
			if (!open || running)
			{
				return;
			}
			running = true;
			loopsLeft = loops;
			// Each play gets its own number. stop() and the next play() bump it, so an older pump
			// sees the mismatch and quits without touching running or sending STOP.
			long current = ++playback;
			Thread previous = lastPump;
			lastPump = new Thread(() -> pump(current, previous), "audio-clip");
			lastPump.setDaemon(true);
			lastPump.start();
		}
		notifyListeners(LineEvent.Type.START);
	}

	/**
	 * Feeds the line until playback runs to the end, the last loop finishes, or it is stopped.
	 *
	 * @param mine      the playback this pump belongs to
	 * @param previous  the previous pump, which must be gone before this one writes - see lastPump
	 */
	private void pump(long mine, Thread previous)
	{
		try
		{
			if (previous != null)
			{
				previous.join();
			}
		}
		catch (InterruptedException e)
		{
			// Interrupted while waiting for the previous pump: keep the flag and end without
			// writing.
			Thread.currentThread().interrupt();
			return;
		}
		// The line is started before the check, so a superseded playback stops it again.
		line.start();
		// stop() can land between the check in play and the pump being scheduled.
		synchronized (this)
		{
			if (playback != mine)
			{
				line.stop();
				return;
			}
		}
		while (true)
		{
			int from;
			int count;
			byte[] bytes;
			synchronized (this)
			{
				if (playback != mine)
				{
					return;
				}

				// While loops remain, playback turns at the loop end, which is inclusive, hence
				// the +1. The final pass runs on to the clip's end. With 10000 frames and loop end
				// 4999, end is 5000 while looping and 10000 after.
				int end = loopsLeft != 0 ? lastLoopFrame() + 1 : frames;
				if (position >= end)
				{
					// With no frames, end is 0 and looping would reset to 0 forever, so an empty
					// clip always ends here.
					if (loopsLeft == 0 || frames == 0)
					{
						break;
					}
					// A negative count, such as LOOP_CONTINUOUSLY, never counts down, so it loops
					// until stopped.
					loopsLeft = loopsLeft > 0 ? loopsLeft - 1 : loopsLeft;
					position = loopStart;
					continue;
				}
				from = position;
				// At most CHUNK_FRAMES per write, so a stop is noticed between chunks rather than
				// after the whole clip.
				count = Math.min(CHUNK_FRAMES, end - position);
				position += count;
				// Taken under the lock, since close() clears data.
				bytes = data;
			}
			// Outside the lock - write blocks.
			line.write(bytes, from * format.getFrameSize(), count * format.getFrameSize());
		}
		// Drain before STOP, so listeners hear of the end only after the last samples were taken
		// by the line.
		line.drain();
		synchronized (this)
		{
			// A stop() during the drain already cleared running and sent STOP.
			if (playback != mine)
			{
				return;
			}
			running = false;
		}
		line.stop();
		notifyListeners(LineEvent.Type.STOP);
	}

	/**
	 * Last frame of the loop, or the end of the clip when no end was given.
	 */
	private int lastLoopFrame()
	{
		return loopEnd < 0 ? frames - 1 : Math.min(loopEnd, frames - 1);
	}

	@Override
	public void stop()
	{
		synchronized (this)
		{
			if (!running)
			{
				return;
			}
			running = false;
			playback++;
		}
		line.stop();
		// Drop what the line still holds, so the old sound does not play on after the next start.
		line.flush();
		notifyListeners(LineEvent.Type.STOP);
	}

	@Override
	public void close()
	{
		// Stopping first supersedes the pump and sends STOP before CLOSE.
		stop();
		synchronized (this)
		{
			if (!open)
			{
				return;
			}
			open = false;
			data = null;
		}
		line.close();
		notifyListeners(LineEvent.Type.CLOSE);
	}

	@Override
	public synchronized void setFramePosition(int frame)
	{
		// Clamped to 0..frames. Position equal to frames means at the end.
		position = Math.max(0, Math.min(frame, frames));
	}

	@Override
	public void setMicrosecondPosition(long microseconds)
	{
		// 500000 µs at 22050 Hz is 11025 frames.
		setFramePosition((int) (microseconds * getFormat().getFrameRate() / 1e6));
	}

	@Override
	public synchronized void setLoopPoints(int start, int end)
	{
		// End -1 means the clip's end. Otherwise the end is an inclusive frame no earlier than
		// start.
		if (start < 0 || start >= frames || end >= frames || end != -1 && end < start)
		{
			throw new IllegalArgumentException("bad loop points: " + start + ", " + end);
		}
		loopStart = start;
		loopEnd = end;
	}

	@Override
	public synchronized int getFrameLength()
	{
		return open ? frames : AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public synchronized long getMicrosecondLength()
	{
		return open ? (long) (frames * 1_000_000d / format.getFrameRate()) : AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public synchronized int getFramePosition()
	{
		return position;
	}

	@Override
	public synchronized long getLongFramePosition()
	{
		return position;
	}

	@Override
	public synchronized long getMicrosecondPosition()
	{
		return open ? (long) (position * 1_000_000d / format.getFrameRate()) : 0;
	}

	@Override
	public void drain()
	{
		line.drain();
	}

	@Override
	public void flush()
	{
		line.flush();
	}

	@Override
	public int available()
	{
		return 0;
	}

	@Override
	public synchronized int getBufferSize()
	{
		// The whole clip is held, so its byte length is the buffer size.
		return open ? data.length : AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public synchronized AudioFormat getFormat()
	{
		return format != null ? format : line.getFormat();
	}

	@Override
	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public synchronized boolean isRunning()
	{
		return running;
	}

	@Override
	public synchronized boolean isActive()
	{
		return running;
	}

	@Override
	public synchronized boolean isOpen()
	{
		return open;
	}

	@Override
	public void open()
	{
		// A clip opens with its audio.
		throw new IllegalArgumentException("a clip opens with its audio");
	}

	@Override
	public DataLine.Info getLineInfo()
	{
		return info;
	}

	@Override
	public Control[] getControls()
	{
		return line.getControls();
	}

	@Override
	public boolean isControlSupported(Control.Type control)
	{
		return line.isControlSupported(control);
	}

	@Override
	public Control getControl(Control.Type control)
	{
		return line.getControl(control);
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
		// -1 is passed as the event's frame position.
		LineEvent event = new LineEvent(this, type, -1);
		for (LineListener listener : listeners)
		{
			listener.update(event);
		}
	}
}
