package net.runelite.client.headless;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame capture for checking the headless client without a screen
 * ({@code -Drunelite.headless.capture=DIR}). The main buffer is written as a PNG once for each new
 * (game state, login index), named {@code NNN-STATE-INDEX.png}.
 */
public final class HeadlessCapture
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessCapture.class);

	private static final String DIR = System.getProperty("runelite.headless.capture");

	private static final Set<String> captured = new HashSet<>();
	private static volatile GameState state;
	private static volatile int loginIndex;
	private static int sequence;
	private static long frames;

	private HeadlessCapture()
	{
	}

	public static boolean isEnabled()
	{
		return DIR != null;
	}

	/** Notes the client's state; each change is logged. */
	public static void observe(GameState newState, int newLoginIndex, String displayName)
	{
		if (newState != state || newLoginIndex != loginIndex)
		{
			log.info("[capture] state {} loginIndex {} (was {} {}) frames={} name={}",
				newState, newLoginIndex, state, loginIndex, frames, displayName);
			state = newState;
			loginIndex = newLoginIndex;
		}
	}

	/** Writes the buffer once for each new (state, login index) seen by {@link #observe}. */
	public static void capture(MainBufferProvider buffer)
	{
		if (!isEnabled() || state == null || !captured.add(state + "-" + loginIndex))
		{
			return;
		}
		int width = buffer.getWidth();
		int height = buffer.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, buffer.getPixels(), 0, width);
		File file = new File(DIR, String.format("%03d-%s-%d.png", ++sequence, state, loginIndex));
		try
		{
			file.getParentFile().mkdirs();
			ImageIO.write(image, "png", file);
			log.info("[capture] wrote {}", file);
		}
		catch (Exception e)
		{
			BridgeFaults.note("HeadlessCapture.capture", e);
		}
	}

	/** Counts drawn frames while capture is enabled; does nothing otherwise. */
	public static void onDraw(Graphics graphics)
	{
		if (isEnabled())
		{
			frames++;
		}
	}
}
