/*
 * Tests JavaBridge: key delivery without focus, drag mapping through strip slots, holding the
 * scene and publishing an outlined copy of the frame, and the pane and scrollable bounds it
 * reports. It also holds helpers that HudVeneerBridgeTest reuses. client() wraps a StandInClient
 * in a proxy that answers game state, tick count and buffer from this class's static fields, w()
 * builds widget JSON, and record() logs mouse events. reset() restores the statics after each
 * test.
 */
package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JavaBridgeTest
{
	/** Game state, tick count and buffer the tests set; the rest is the game stand-in's. */
	static GameState state = GameState.LOGGED_IN;
	static int tick;
	static MainBufferProvider buffer;

	/** The game stand-in on the scenario, sized w x h and laid out. */
	static Client client(String scenario, int w, int h, int... roots) throws Exception
	{
		// The scenario is read at construction, so the property is set only around the constructor
		// and then cleared and the file deleted. Later clients start without it.
		Path f = Files.createTempFile("scenario", ".json");
		Files.writeString(f, scenario);
		System.setProperty("standin.scenario", f.toString());
		StandInClient s = new StandInClient(null, null, null);
		System.clearProperty("standin.scenario");
		Files.delete(f);
		s.getCanvas().setSize(w, h);
		Client c = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[]{Client.class},
			(p, m, a) ->
			{
				switch (m.getName())
				{
					case "getGameState": return state;
					case "getTickCount": return tick;
					case "getBufferProvider": return buffer;
					default:
						try
						{
							// Every other call is forwarded by reflection, and
							// InvocationTargetException is unwrapped so callers see the client's
							// own exception.
							return m.invoke(s, a);
						}
						catch (InvocationTargetException e)
						{
							throw e.getCause();
						}
				}
			});
		// Revalidating the root widgets lays out their children against the canvas size just set.
		for (int r : roots)
		{
			c.getWidget(r).revalidate();
		}
		return c;
	}

	/** A widget entry for a scenario. */
	static String w(int id, int x, int y, int width, int height, String more)
	{
		return "{\"id\":" + id + ",\"x\":" + x + ",\"y\":" + y + ",\"width\":" + width + ",\"height\":" + height
			+ more + "}";
	}

	/** Mouse events the canvas received, as "id x y". */
	static List<String> record(Canvas canvas)
	{
		List<String> got = new ArrayList<>();
		// One adapter serves as both mouse and motion listener. Press, release and drag all log
		// like a move, as the AWT event id (501 pressed, 502 released, 503 moved, 506 dragged)
		// with x and y.
		MouseAdapter m = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				got.add(e.getID() + " " + e.getX() + " " + e.getY());
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				mouseMoved(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				mouseMoved(e);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				mouseMoved(e);
			}
		};
		canvas.addMouseListener(m);
		canvas.addMouseMotionListener(m);
		return got;
	}

	@AfterEach
	void reset()
	{
		state = GameState.LOGGED_IN;
		System.clearProperty("runelite.javabridge");
		JavaBridge.clearSelection();
		HudStrip.testLayout(null, 0);
	}

	@Test
	void keysReachTheCanvasWithoutFocus()
	{
		Canvas canvas = new Canvas();
		List<String> got = new ArrayList<>();
		canvas.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				got.add("pressed");
			}

			@Override
			public void keyTyped(KeyEvent e)
			{
				got.add("typed " + (int) e.getKeyChar());
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				got.add("released");
			}
		});
		JavaBridge.dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 1, 0, KeyEvent.VK_ENTER, '\n'));
		JavaBridge.dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_TYPED, 2, 0, KeyEvent.VK_UNDEFINED, '\n'));
		JavaBridge.dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 3, 0, KeyEvent.VK_ENTER, '\n'));
		assertFalse(canvas.isFocusOwner());
		// Enter's key char reaches the listener as 10, and all three events arrive although the
		// canvas never has focus.
		assertEquals(List.of("pressed", "typed 10", "released"), got);
	}

	@Test
	void dragsMapThroughTheSlotTheyBeganIn() throws Exception
	{
		Client c = client("{}", 720, 900);
		List<String> got = record(c.getCanvas());
		// chat source 100x50 at (0,700) shown at half size at (8,488)
		HudStrip.testLayout(new HudStrip.Layout(new int[]{0, 700, 100, 50}, new int[]{8, 488, 50, 25}, null, null), 480);
		// The chat copy is at half scale, so each shown pixel maps to the centre of a 2x2 source
		// block: (18-8)*2+1 = 21 and 700+(498-488)*2+1 = 721. The move and release outside the
		// slot still map through it: x (100-8)*2+1 = 185, y 700+(300-488)*2+1 = 325.
		JavaBridge.drag(18, 498, JavaBridge.DRAG_START);
		JavaBridge.drag(100, 498, JavaBridge.DRAG_MOVE);
		JavaBridge.drag(100, 300, JavaBridge.DRAG_END);
		// This drag starts outside every slot, so its points pass through unchanged, even the
		// release inside the chat copy.
		JavaBridge.drag(30, 40, JavaBridge.DRAG_START);
		JavaBridge.drag(20, 498, JavaBridge.DRAG_END);
		JavaBridge.tapTick(c);
		// Nothing reaches the canvas until tapTick. Each start shows up as a move and then a
		// press.
		assertEquals(List.of("503 21 721", "501 21 721", "506 185 721", "502 185 325",
			"503 30 40", "501 30 40", "502 20 498"), got);
	}

	@Test
	void holdsTheSceneAndPublishesTheOutlinedFrame()
	{
		System.setProperty("runelite.javabridge", "true");
		// Other methods get false, 0 or null by return type, so methods with primitive returns
		// never unbox null.
		Client c = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[]{Client.class},
			(p, m, a) -> m.getName().equals("getGameState") ? state
				: m.getName().equals("getBufferProvider") ? buffer
				: m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		int[] px = new int[20 * 10];
		buffer = new MainBufferProvider()
		{
			public int[] getPixels()
			{
				return px;
			}

			public int getWidth()
			{
				return 20;
			}

			public int getHeight()
			{
				return 10;
			}
		};
		// Drawing on the login screen holds the scene.
		state = GameState.LOGIN_SCREEN;
		HeadlessSeams.draw(c, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
		assertTrue(JavaBridge.sceneHeld());

		long seq = JavaBridge.frameSeq();
		JavaBridge.setSelection(2, 1, 6, 5);
		HeadlessSeams.postComposite(c, buffer);
		int[] f = JavaBridge.frame();
		// The published frame is a separate array, and frameSeq advances by one per composite.
		assertNotSame(px, f);
		assertEquals(seq + 1, JavaBridge.frameSeq());
		assertEquals(20, JavaBridge.frameWidth());
		// Pixels are read row-major at width 20. Outline pixels (2,1), (7,5) and (3,3) must be
		// drawn, while (4,3) inside and (8,3) outside stay zero.
		assertTrue(f[1 * 20 + 2] != 0 && f[5 * 20 + 7] != 0 && f[3 * 20 + 3] != 0, "outline");
		assertEquals(0, f[3 * 20 + 4], "inside");
		assertEquals(0, f[3 * 20 + 8], "outside");

		state = GameState.LOGGED_IN;
		HeadlessSeams.draw(c, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
		// A logged-in draw alone keeps the scene held. It is released only once drawScene runs.
		assertTrue(JavaBridge.sceneHeld(), "held until a scene is drawn");
		HeadlessSeams.drawScene(c);
		assertFalse(JavaBridge.sceneHeld());
	}

	@Test
	void listsTheShownPanesAndScrollables() throws Exception
	{
		StringBuilder bank = new StringBuilder();
		// Bank children 0 to 13 of group 12 sit at x = 10*i. Child 5 scrolls, child 6 scrolls but
		// is hidden, and child 13 (786445) is at x 130.
		for (int i = 0; i <= 13; i++)
		{
			bank.append(',').append(w(12 << 16 | i, 10 * i, 50, 20, 30,
				i == 5 ? ",\"scrollHeight\":80" : i == 6 ? ",\"scrollHeight\":80,\"hidden\":true" : ""));
		}
		Client c = client("{\"topLevelInterface\":161,\"interfaces\":[12,149],\"widgets\":["
			+ w(161 << 16, 0, 0, 300, 200, "") + "," + w(161 << 16 | 1, 5, 6, 40, 30, ",\"scrollHeight\":30")
			+ "," + w(161 << 16 | 2, 1, 2, 40, 30, ",\"scrollHeight\":31")
			+ "," + w(9764864, 500, 300, 190, 260, "") + bank + "]}", 720, 600,
			161 << 16, 161 << 16 | 1, 161 << 16 | 2, 9764864, 12 << 16 | 5, 12 << 16 | 6, 786445);
		JavaBridge.tapTick(c);
		assertArrayEquals(new int[]{500, 300, 190, 260}, JavaBridge.getInventoryBounds());
		assertArrayEquals(new int[]{500, 300, 190, 260, 130, 50, 20, 30}, JavaBridge.getReorderPaneBounds());
		// Widget 161:1's scroll height equals its height, so it is left out. 161:2 exceeds its
		// height by one and is listed, as is bank child 5, while hidden child 6 is not.
		assertArrayEquals(new int[]{1, 2, 40, 30, 50, 50, 20, 30}, JavaBridge.getScrollableRects());

		// Hiding widget 9764864 removes it both from the inventory bounds and from the start of
		// the reorder list.
		c.getWidget(9764864).setHidden(true);
		JavaBridge.tapTick(c);
		assertNull(JavaBridge.getInventoryBounds());
		assertArrayEquals(new int[]{130, 50, 20, 30}, JavaBridge.getReorderPaneBounds());

		// Once logged out, both lists are cleared to null.
		state = GameState.LOGIN_SCREEN;
		JavaBridge.tapTick(c);
		assertNull(JavaBridge.getReorderPaneBounds());
		assertNull(JavaBridge.getScrollableRects());
	}
}
