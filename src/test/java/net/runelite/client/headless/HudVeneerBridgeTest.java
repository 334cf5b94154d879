/*
 * Tests HudVeneerBridge: a strip mode that pins the game windows and copies the chatbox into a
 * slot below the visible rows, tap mapping into that copy, overlay placement away from reserved
 * rectangles, the orbs notice timing and layout switching. Clients come from
 * JavaBridgeTest.client, whose proxy answers game state and tick count from JavaBridgeTest's
 * static fields. Since the bridge and HudStrip keep static settings, reset() clears them after
 * each test.
 */
package net.runelite.client.headless;

import static net.runelite.client.headless.JavaBridgeTest.client;
import static net.runelite.client.headless.JavaBridgeTest.w;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.MessageNode;
import net.runelite.api.events.BeforeRender;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HudVeneerBridgeTest
{
	private static final int VIEWPORT = 10747992;
	private static final int CHAT = 10747997;
	/**
	 * Extra JSON fields that make a widget fill its parent in both directions.
	 */
	private static final String FULL = ",\"widthMode\":1,\"heightMode\":1";

	/** A resized pre-EoC layout with the chatbox at the canvas bottom. */
	static Client preEoc(int w, int h, String more) throws Exception
	{
		// A resized client with varbit 4607 set to 1, two full-size widgets and a 519x165 chatbox
		// with yMode 2. The three ids are passed as roots, so they are laid out to the canvas
		// size.
		return client("{\"resized\":true,\"varbits\":{\"4607\":1" + more + "},\"widgets\":["
			+ w(10747993, 0, 0, 0, 0, FULL) + "," + w(VIEWPORT, 0, 0, 0, 0, FULL) + ","
			+ w(CHAT, 0, 0, 519, 165, ",\"yMode\":2") + "]}", w, h, 10747993, VIEWPORT, CHAT);
	}

	static MainBufferProvider buffer(Client c)
	{
		// One pixel array is allocated per buffer at the canvas size at that moment, while width
		// and height are read from the client on each call.
		int[] px = new int[c.getCanvasWidth() * c.getCanvasHeight()];
		return new MainBufferProvider()
		{
			public int[] getPixels()
			{
				return px;
			}

			public int getWidth()
			{
				return c.getCanvasWidth();
			}

			public int getHeight()
			{
				return c.getCanvasHeight();
			}
		};
	}

	/** Pins, composites and applies one tap; answers where the canvas got the press. */
	private static String frameWithTap(Client c, int x, int y)
	{
		// The order is pin on tick, BeforeRender, composite, then the tap. The tap reaches the
		// canvas only on tapTick. Entry 1 is the press, and dropping its "501 " prefix leaves "x
		// y".
		List<String> got = JavaBridgeTest.record(c.getCanvas());
		HudVeneerBridge.tick(c);
		new HudVeneerBridge.BeforeRenderListener(c).onBeforeRender(new BeforeRender());
		HudVeneerBridge.postComposite(c, buffer(c));
		JavaBridge.tap(x, y);
		JavaBridge.tapTick(c);
		return got.get(1).substring(4);
	}

	@AfterEach
	void reset()
	{
		System.clearProperty("runelite.hudveneer");
		JavaBridgeTest.state = GameState.LOGGED_IN;
		HudVeneerBridge.setKeepOut(null);
		HudVeneerBridge.setVisibleRows(0, 0, 0);
		HudStrip.loggedOut();
		HudStrip.testLayout(null, 0);
	}

	@Test
	void stripPinsTheWindowsAndMapsTapsOnTheChatCopy() throws Exception
	{
		Client c = preEoc(720, 900, "");
		// With 480 visible rows on a 720x900 canvas, strip mode pins the viewport to 480 rows
		// high, and a tap on the chat copy lands inside the real chatbox bounds.
		HudVeneerBridge.setVisibleRows(480, 0, 480);
		String[] at = frameWithTap(c, 100, 550).split(" ");
		assertTrue(HudStrip.isOn());
		assertEquals(480, c.getWidget(VIEWPORT).getHeight());
		assertTrue(c.getWidget(CHAT).getBounds().contains(Integer.parseInt(at[0]), Integer.parseInt(at[1])),
			"the tap on the copy reaches the chatbox");

		// too wide for the strip: the windows come back and taps map unchanged
		c.getCanvas().setSize(800, 900);
		assertEquals("100 550", frameWithTap(c, 100, 550));
		assertFalse(HudStrip.isOn());
		assertEquals(900, c.getWidget(VIEWPORT).getHeight());

		// too few rows below the visible ones
		c.getCanvas().setSize(720, 879);
		// The strip needs 400 rows below the 480 visible ones: 879 - 480 = 399 keeps it off, 880 -
		// 480 = 400 turns it on.
		frameWithTap(c, 1, 1);
		assertFalse(HudStrip.isOn());
		c.getCanvas().setSize(720, 880);
		frameWithTap(c, 1, 1);
		assertTrue(HudStrip.isOn());
	}

	@Test
	void chatCopyIsDrawnIntoItsSlotBelowTheVisibleRows() throws Exception
	{
		Client c = preEoc(720, 900, "");
		HudVeneerBridge.setVisibleRows(480, 0, 480);
		frameWithTap(c, 1, 1);
		MainBufferProvider frame = buffer(c);
		int[] px = frame.getPixels();
		Rectangle chat = c.getWidget(CHAT).getBounds();
		for (int y = chat.y; y < chat.y + chat.height; y++)
		{
			// Fills the chatbox's source rectangle in the frame, row by row at stride 720, with a
			// marker colour.
			java.util.Arrays.fill(px, y * 720 + chat.x, y * 720 + chat.x + chat.width, 0x336699);
		}
		HudVeneerBridge.postComposite(c, frame);

		// The marker must reach the chat slot that HudStrip reports, while row 479, the last
		// visible one, stays zero.
		assertEquals(0x336699, px[(HudStrip.chatSlotY() + 20) * 720 + HudStrip.slotX() + 20] & 0xffffff);
		assertEquals(0, px[479 * 720 + 20], "the visible rows are not drawn over");
	}

	@Test
	void overlaysKeepOffTheChatTheShellRectsAndEachOther() throws Exception
	{
		System.setProperty("runelite.hudveneer", "true");
		Client c = preEoc(800, 600, "");
		HudVeneerBridge.tick(c);
		Rectangle shell = new Rectangle(600, 0, 200, 100);
		HudVeneerBridge.setKeepOut(new int[]{shell.x, shell.y, shell.width, shell.height});
		Rectangle chat = c.getWidget(CHAT).getBounds();
		// The chat rectangle is widened 58 pixels to the left, and overlays must avoid that strip
		// as well.
		chat.add(new Point(chat.x - 58, chat.y));

		OverlayKeepOut k = OverlayKeepOut.current(c);
		List<Rectangle> placed = new ArrayList<>();
		// Each overlay is 100x40. Two ask for the same spot inside the shell rectangle
		// (600,0,200,100), and one asks for a spot over the chatbox. Each must end up clear of the
		// shell, the chat and every overlay placed before it.
		for (Point p : new Point[]{new Point(610, 10), new Point(610, 10), new Point(50, 450)})
		{
			Overlay o = new Overlay()
			{
				public Dimension render(Graphics2D g)
				{
					return null;
				}
			};
			o.getBounds().setSize(100, 40);
			k.place(o, OverlayPosition.TOP_LEFT, p);
			Rectangle r = new Rectangle(p, o.getBounds().getSize());
			assertFalse(r.intersects(shell) || r.intersects(chat), r.toString());
			placed.forEach(q -> assertFalse(q.intersects(r), r + " on " + q));
			placed.add(r);
		}
	}

	@Test
	void orbsNoticeComesFiveTicksAfterLoginAndOnMapTaps() throws Exception
	{
		Client c = preEoc(800, 600, ",\"4084\":1");
		JavaBridgeTest.state = GameState.LOGIN_SCREEN;
		HudVeneerBridge.tick(c);
		JavaBridgeTest.state = GameState.LOGGED_IN;
		List<Integer> told = new ArrayList<>();
		// The first logged-in tick is 100, and the notice appears on tick 105 and is not repeated
		// on ticks 106 and 107.
		for (JavaBridgeTest.tick = 100; JavaBridgeTest.tick <= 107; JavaBridgeTest.tick++)
		{
			HudVeneerBridge.tick(c);
			told.add(notices(c));
		}
		assertEquals(List.of(0, 0, 0, 0, 0, 1, 1, 1), told);
		// A map tap only queues the notice, and the next tick posts it.
		HudVeneerBridge.mapTapped();
		assertEquals(1, notices(c), "repeated on the client thread, not at once");
		HudVeneerBridge.tick(c);
		assertEquals(2, notices(c));
	}

	@Test
	void requestedLayoutIsSwitched() throws Exception
	{
		// Widget 7602210 starts hidden and 7602216 shown. One tick after CLASSIC is requested, the
		// classic layout must be showing.
		Client c = client("{\"resized\":true,\"varbits\":{\"4607\":1},\"structs\":{\"2732\":"
			+ "{\"1086\":\"Game client layout\",\"1091\":1,\"1077\":2}},\"widgets\":["
			+ w(7602210, 0, 0, 100, 100, ",\"hidden\":true") + "," + w(7602216, 0, 0, 100, 100, "") + "]}",
			800, 600, 7602210, 7602216);
		HudVeneerBridge.requestLayout(GameLayoutSwitch.CLASSIC);
		HudVeneerBridge.tick(c);
		assertTrue(GameLayoutSwitch.isShowing(c, GameLayoutSwitch.CLASSIC));
	}

	private static int notices(Client c)
	{
		// Counts chat messages equal to the notice text, so a repeat raises the count.
		int n = 0;
		for (MessageNode m : c.getMessages())
		{
			n += DataOrbsNotice.MESSAGE.equals(m.getValue()) ? 1 : 0;
		}
		return n;
	}
}
