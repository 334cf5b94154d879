package net.runelite.client.headless;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink that writes a line's output to a WAV file, paced by the wall clock: every 10 ms the reader
 * consumes from the ring what real playback would have played in that time.
 */
final class HeadlessAudioCapture implements HeadlessAudio.Sink
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessAudioCapture.class);
	private static final int WAV_HEADER = 44;
	private static final long PERIOD_MS = 10;

	private final String path;
	// One capture at a time: the newest open is the active one, and a reader stops once its
	// handle is closed or replaced.
	private long nextHandle = 1;
	private volatile long activeHandle;

	HeadlessAudioCapture(String path)
	{
		this.path = path;
	}

	@Override
	public synchronized long open(ByteBuffer ring, int capacity, int sampleRate, int channels)
	{
		long handle = nextHandle++;
		activeHandle = handle;
		Thread reader = new Thread(() -> run(handle, ring, capacity, sampleRate, channels), "audio-capture");
		reader.setDaemon(true);
		reader.start();
		log.info("[audio-capture] line open: {} Hz, {} channels, {} byte ring", sampleRate, channels, capacity);
		return handle;
	}

	@Override
	public synchronized void close(long handle)
	{
		// Closing an older handle leaves a newer capture running.
		if (activeHandle == handle)
		{
			activeHandle = 0;
		}
	}

	private void run(long handle, ByteBuffer ring, int capacity, int sampleRate, int channels)
	{
		// The ring starts with a position header. The long at 0 caps reading, the long at 8 is the
		// read position written back, and the long at 16 is a floor for it.
		ByteBuffer positions = ring.duplicate().order(ByteOrder.nativeOrder());
		int bytesPerSecond = sampleRate * channels * 2; // s16 interleaved
		long read = positions.getLong(HeadlessAudioLine.READ_POS); // start at the line's read position
		long lastTick = System.nanoTime();
		// Only whole frames' worth of time is consumed each tick; the rest carries over.
		try (RandomAccessFile out = new RandomAccessFile(path, "rw"))
		{
			out.setLength(0); // drop any earlier capture
			out.write(new byte[WAV_HEADER]); // header placeholder, rewritten every tick
			long total = 0;
			byte[] chunk = new byte[capacity];
			while (activeHandle == handle)
			{
				Thread.sleep(PERIOD_MS);
				long now = System.nanoTime();
				// Whole frames only
				int budget = (int) ((now - lastTick) / 1_000_000_000.0 * bytesPerSecond) & -(channels * 2);
				// lastTick advances only by the time the consumed bytes represent, about 10.29 ms
				// here, so the remainder counts toward the next tick.
				lastTick += (long) (budget * 1_000_000_000.0 / bytesPerSecond);
				// Never read behind the play position
				read = Math.max(read, positions.getLong(HeadlessAudioLine.FLUSH_POS));
				int length = (int) Math.min(budget, positions.getLong(HeadlessAudioLine.WRITE_POS) - read);
				for (int i = 0; i < length; i++)
				{
					// sample data starts after the 64-byte position header
					chunk[i] = ring.get(HeadlessAudioLine.DATA + (int) ((read + i) % capacity));
				}
				out.write(chunk, 0, length);
				total += length;
				// Consume what was read, so the producer sees it played
				read += length;
				positions.putLong(HeadlessAudioLine.READ_POS, read);
				writeHeader(out, total, sampleRate, channels); // keep the header current
			}
		}
		catch (IOException | InterruptedException e)
		{
			log.warn("[audio-capture] stopped: {}", e.toString());
		}
	}

	private static void writeHeader(RandomAccessFile out, long dataBytes, int sampleRate, int channels) throws IOException
	{
		ByteBuffer header = ByteBuffer.allocate(WAV_HEADER).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size excludes the first 8 bytes: data plus 36.
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes + WAV_HEADER - 8);
		header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
		header.putShort((short) 1).putShort((short) channels).putInt(sampleRate);
		header.putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
		header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataBytes);
		long end = out.getFilePointer();
		out.seek(0);
		out.write(header.array());
		// The pointer returns to the end so the next chunk appends after the data.
		out.seek(end);
	}
}
