/*
 * Checks that the capture hook writes one PNG for each new pair of game state and login index, and
 * writes nothing once the client reports GPU mode. The static initializer makes a temp directory
 * and sets runelite.headless.capture to it before any test runs. Each frame() call changes the
 * fields the Client proxy answers from, then runs HeadlessSeams.draw and postComposite over a 4x3
 * buffer filled with one colour.
 */
package net.runelite.client.headless;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class HeadlessCaptureTest
{
	private static final Path DIR;

	static
	{
		try
		{
			// A static final field must be assigned or the initializer must throw, so a failure to
			// create the directory is rethrown as ExceptionInInitializerError.
			DIR = Files.createTempDirectory("capture");
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("runelite.headless.capture", DIR.toString());
	}

	private GameState state;
	private int loginIndex;
	private boolean gpu;

	/**
	 * Only the game state, login index and GPU flag are answered from the test's fields; every
	 * other Client method returns null.
	 */
	private final Client client = (Client) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Client.class},
		(proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "getGameState":
					return state;
				case "getLoginIndex":
					return loginIndex;
				case "isGpu":
					return gpu;
				default:
					return null;
			}
		});

	@Test
	void eachNewStateAndLoginIndexIsCapturedOnce() throws Exception
	{
		// Trace: LOGIN_SCREEN 10 is new and becomes 001, the repeat with 0x445566 is skipped,
		// index 12 gives 002 and LOGGED_IN 12 gives 003. The return to LOGIN_SCREEN 10 was already
		// seen, and LOADING 10 arrives with GPU on, so neither is written.
		frame(GameState.LOGIN_SCREEN, 10, 0x112233);
		frame(GameState.LOGIN_SCREEN, 10, 0x445566);
		frame(GameState.LOGIN_SCREEN, 12, 0x778899);
		frame(GameState.LOGGED_IN, 12, 0xaabbcc);
		frame(GameState.LOGIN_SCREEN, 10, 0xddeeff);
		gpu = true;
		frame(GameState.LOADING, 10, 0x010203);

		String[] names = DIR.toFile().list();
		// File.list gives no defined order, so the names are sorted before comparing.
		Arrays.sort(names);
		assertArrayEquals(new String[]{"001-LOGIN_SCREEN-10.png", "002-LOGIN_SCREEN-12.png", "003-LOGGED_IN-12.png"}, names);
		BufferedImage first = ImageIO.read(new File(DIR.toFile(), names[0]));
		assertEquals(4, first.getWidth());
		// Alpha is masked off. Pixel (3,2) is the last one of the 4x3 frame, and it still holds
		// the first frame's colour because the repeat frame was not written.
		assertEquals(0x112233, first.getRGB(3, 2) & 0xffffff);
	}

	private void frame(GameState newState, int newLoginIndex, int colour)
	{
		state = newState;
		loginIndex = newLoginIndex;
		int[] pixels = new int[4 * 3];
		Arrays.fill(pixels, colour);
		// getPixels returns the filled array, getWidth returns 4, and every other method,
		// getHeight included, returns 3.
		MainBufferProvider buffer = (MainBufferProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{MainBufferProvider.class},
			(proxy, method, args) -> method.getName().equals("getPixels") ? pixels
				: method.getName().equals("getWidth") ? 4 : 3);
		HeadlessSeams.draw(client, null);
		HeadlessSeams.postComposite(client, buffer);
	}
}
