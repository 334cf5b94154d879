/*
 * Tests the headless audio output through the standard javax.sound API. Clips and source lines
 * must play their bytes into a WAV capture at real-time pace. Clips must convert the formats a
 * line refuses. The engine report must follow mute, background and line state, and clips must loop
 * and send their events in order. Before each test the audio is reset to capture into a fresh
 * file, and afterwards to no output; helpers build a tone, wait for the capture header, and poll
 * the report.
 */
package net.runelite.client.headless;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class HeadlessAudioTest
{
	/**
	 * Both are 16-bit signed little-endian at 22050 Hz, which is 2 bytes per frame in mono and 4
	 * in stereo.
	 */
	private static final AudioFormat MONO = new AudioFormat(22050, 16, 1, true, false);
	private static final AudioFormat STEREO = new AudioFormat(22050, 16, 2, true, false);

	@TempDir
	Path dir;
	private Path wav;

	@BeforeEach
	void captureToWav()
	{
		// What -Drunelite.audio.capture=FILE.wav resolves to, with a file per test.
		wav = dir.resolve("out.wav");
		// A separate capture file for each test keeps one test's bytes out of another's.
		HeadlessAudio.resetForTest(new HeadlessAudioCapture(wav.toString()));
	}

	@AfterEach
	void noOutput()
	{
		// Leaves no capture set for the tests that run afterwards.
		HeadlessAudio.resetForTest(null);
	}

	@Test
	void clipPlaysItsToneIntoTheCaptureAtRealTimePace() throws Exception
	{
		// 4410 frames at 22050 Hz last 0.2 s; in stereo that is 4410 × 2 × 2 = 17640 bytes.
		byte[] tone = tone(0, 4410, 2);
		Clip clip = AudioSystem.getClip();
		clip.open(STEREO, tone, 0, tone.length);
		long start = System.nanoTime();
		clip.start();
		// Polls every 2 ms, up to 1000 times, until the clip stops running.
		for (int i = 0; i < 1000 && clip.isRunning(); i++)
		{
			Thread.sleep(2);
		}
		// Taking at least 0.2 s shows the bytes were paced out in real time rather than written
		// all at once.
		assertPlayedFor(start, 0.2);
		assertArrayEquals(tone, captured(tone.length));
		clip.close();
	}

	@Test
	void sourceDataLinePlaysItsToneIntoTheCaptureAtRealTimePace() throws Exception
	{
		byte[] tone = tone(0, 4410, 2);
		SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, STEREO));
		line.open(STEREO);
		long start = System.nanoTime();
		line.start();
		// write returns the count of bytes taken, and all of them must be taken; drain then blocks
		// until they have played.
		assertEquals(tone.length, line.write(tone, 0, tone.length));
		line.drain();
		assertPlayedFor(start, 0.2);
		assertArrayEquals(tone, captured(tone.length));
		line.close();
	}

	@Test
	void clipConvertsWhatALineRefuses() throws Exception
	{
		// The mixer is taken directly so the test can ask what a line itself accepts, without a
		// clip's conversion.
		Mixer mixer = new HeadlessMixerProvider().getMixer(null);
		// Each format differs from a playable one: 8-bit unsigned mono, 8-bit signed stereo,
		// 16-bit unsigned, and 16-bit big-endian.
		for (AudioFormat format : new AudioFormat[] {new AudioFormat(22050, 8, 1, false, false),
			new AudioFormat(22050, 8, 2, true, false), new AudioFormat(22050, 16, 1, false, false),
			new AudioFormat(22050, 16, 2, true, true)})
		{
			Clip clip = AudioSystem.getClip();
			clip.open(format, new byte[400], 0, 400);
			// The clip converts on open, so its format becomes playable while the frame count
			// stays the same; for example, 400 bytes are 400 frames of 8-bit mono but 100 frames
			// of 16-bit stereo.
			assertTrue(HeadlessMixerProvider.isPlayable(clip.getFormat()), format.toString());
			assertEquals(400 / format.getFrameSize(), clip.getFrameLength());
			clip.close();

			// A source line does not convert: it refuses the format, and the failed open leaves it
			// closed.
			assertFalse(mixer.isLineSupported(new DataLine.Info(SourceDataLine.class, format)), format.toString());
			SourceDataLine line = (SourceDataLine) mixer.getLine(new DataLine.Info(SourceDataLine.class, MONO));
			assertThrows(IllegalArgumentException.class, () -> line.open(format));
			assertFalse(line.isOpen());
		}
		SourceDataLine line = (SourceDataLine) mixer.getLine(new DataLine.Info(SourceDataLine.class, MONO));
		// Three channels are refused as well.
		assertThrows(IllegalArgumentException.class, () -> line.open(new AudioFormat(22050, 16, 3, true, false)));
	}

	@Test
	void muteAndBackgroundStopTheOutputAndTheEngineReportShowsIt() throws Exception
	{
		SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, MONO));
		line.open(MONO);
		line.start();
		// awaitAudio polls the report, so each state change may show up a little later.
		awaitAudio("Audio: foreground | 22050 Hz 1ch, playing");
		HeadlessAudio.setMuted(true);
		// Muting keeps the line open, but the report then shows no output.
		awaitAudio("Audio: foreground, muted | 22050 Hz 1ch, no output");
		HeadlessAudio.setMuted(false);
		awaitAudio("Audio: foreground | 22050 Hz 1ch, playing");
		HeadlessAudio.setForeground(false);
		awaitAudio("Audio: background | 22050 Hz 1ch, no output");
		HeadlessAudio.setForeground(true);
		awaitAudio("Audio: foreground | 22050 Hz 1ch, playing");
		line.stop();
		awaitAudio("Audio: foreground | 22050 Hz 1ch, stopped");
		line.close();
		// Once the line is closed, nothing follows the foreground state before the escaped
		// newline.
		awaitAudio("Audio: foreground\\n");
	}

	@Test
	void clipLoopsBetweenItsLoopPointsAndSendsItsEventsInOrder() throws Exception
	{
		// 6000 mono frames make 12000 bytes.
		byte[] tone = tone(0, 6000, 1);
		Clip clip = AudioSystem.getClip();
		List<LineEvent.Type> events = new CopyOnWriteArrayList<>();
		clip.addLineListener(e -> events.add(e.getType()));
		clip.open(MONO, tone, 0, tone.length);
		// Loop points are frames with the end inclusive, so 1000 to 1999 is a 1000-frame section.
		clip.setLoopPoints(1000, 1999);
		// loop(1) plays the section one more time after the first pass.
		clip.loop(1);
		// Waits for OPEN, START and the STOP that ends playback.
		for (int i = 0; i < 1000 && events.size() < 3; i++)
		{
			Thread.sleep(2);
		}
		// Once to the loop end, back to the loop start, then on to the clip's end.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Frames 0 to 1999, then frames 1000 to the end: 2000 + 5000 = 7000 frames, or 14000
		// bytes.
		expected.writeBytes(tone(0, 2000, 1));
		expected.writeBytes(tone(1000, 6000, 1));
		assertArrayEquals(expected.toByteArray(), captured(expected.size()));

		// Each start adds a START and a STOP, and close adds CLOSE after the final STOP; with the
		// events of the loop run, that gives the eight expected below.
		clip.setFramePosition(0);
		clip.start();
		clip.stop();
		clip.setFramePosition(0);
		clip.start();
		clip.close();
		assertEquals(List.of(LineEvent.Type.OPEN, LineEvent.Type.START, LineEvent.Type.STOP,
			LineEvent.Type.START, LineEvent.Type.STOP, LineEvent.Type.START, LineEvent.Type.STOP,
			LineEvent.Type.CLOSE), events);
	}

	/** Frames from..to of a 440 Hz tone at 22050 Hz. */
	private static byte[] tone(int from, int to, int channels)
	{
		// Each sample takes two little-endian bytes to match the formats, and every channel gets
		// the same sample.
		ByteBuffer b = ByteBuffer.allocate((to - from) * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = from; i < to; i++)
		{
			for (int c = 0; c < channels; c++)
			{
				// An amplitude of 8000 stays within the signed 16-bit range, and the phase comes
				// from the absolute frame index, so tone(1000, …) continues tone(0, …) exactly.
				b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050)));
			}
		}
		return b.array();
	}

	private static void assertPlayedFor(long startNanos, double seconds)
	{
		double took = (System.nanoTime() - startNanos) / 1e9;
		// Allows up to 1.5 s over the expected time for scheduling delays.
		assertTrue(took >= seconds && took < seconds + 1.5, "took " + took + " s");
	}

	/** The capture's samples, once its header counts the given bytes. */
	private byte[] captured(int bytes) throws Exception
	{
		byte[] file = new byte[0];
		// A WAV header is 44 bytes and the int at offset 40 is the data size; polls every 10 ms,
		// up to 200 times, until that size reaches bytes.
		for (int i = 0; i < 200 && (file.length < 44 || ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(40) < bytes); i++)
		{
			Thread.sleep(10);
			file = Files.readAllBytes(wav);
		}
		// Returns everything after the header, which may be more than was asked for.
		return Arrays.copyOfRange(file, 44, file.length);
	}

	private static void awaitAudio(String expected) throws Exception
	{
		String report = "";
		// Up to 200 polls 10 ms apart, about 2 s in all.
		for (int i = 0; i < 200 && !report.contains(expected); i++)
		{
			report = DiagnosticsBridge.engineReport();
			Thread.sleep(10);
		}
		if (!report.contains(expected))
		{
			// Shows at most the first 400 characters of the last report.
			fail("no \"" + expected + "\" in " + report.substring(0, Math.min(400, report.length())));
		}
	}
}
