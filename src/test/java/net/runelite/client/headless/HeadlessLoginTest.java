/*
 * Tests the headless auto-login driver with two harnesses. loop() runs StandInClient's game loop
 * on a JSON scenario and, on each BeforeRender, records "state loginIndex" plus " welcome" while
 * widget 24772680 is shown, adding an entry only when it differs from the last one. draw() calls
 * HeadlessLogin.tick n times on a Client proxy that has only a canvas, and gathers the mouse
 * presses it causes into a static list that is shared across calls, so its size keeps growing.
 * Each @Test passes a static method's name and its system properties to FreshClasses.run.
 */
package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.World;
import net.runelite.api.events.BeforeRender;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayRenderer;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessLoginTest
{
	static final String ON = "runelite.headless.autologin=true";

	@TempDir
	Path dir;

	/** The game loop's thread, and how long its next frame is to hold it. */
	static volatile Thread game;
	static volatile long holdMs;
	/**
	 * Presses arrive on the AWT event thread while the test thread reads the list, so it is a
	 * CopyOnWriteArrayList.
	 */
	static final List<Point> presses = new CopyOnWriteArrayList<>();

	/** Starts the game stand-in's loop on the scenario until {@code until}, tracing state, login index and welcome. */
	static StandInClient loop(String scenario, List<String> trace, BooleanSupplier until) throws Exception
	{
		Path f = Files.writeString(Path.of(System.getProperty("user.home"), "scenario.json"), FreshClasses.q(scenario));
		System.setProperty("standin.scenario", f.toString());
		// OverlayRenderer needs the client, and the client needs a supplier for the renderer, so a
		// one-element array closes that cycle.
		OverlayRenderer[] overlays = new OverlayRenderer[1];
		EventBus bus = new EventBus();
		StandInClient c = new StandInClient(bus, new ClientThread(), () -> overlays[0]);
		overlays[0] = new OverlayRenderer(c, new OverlayManager(null));
		c.getCanvas().setSize(765, 503);
		bus.register(new Object()
		{
			@Subscribe
			public void onBeforeRender(BeforeRender e) throws InterruptedException
			{
				// Kept so the test can interrupt the loop thread once its wait has succeeded.
				game = Thread.currentThread();
				// holdMs makes exactly one frame sleep, then resets to zero.
				if (holdMs > 0)
				{
					Thread.sleep(holdMs);
					holdMs = 0;
				}
				String s = c.getGameState() + " " + c.getLoginIndex() + (c.getWidget(24772680).isSelfHidden() ? "" : " welcome");
				// Consecutive equal entries are dropped, so the trace lists transitions rather
				// than frames.
				if (trace.isEmpty() || !trace.get(trace.size() - 1).equals(s))
				{
					trace.add(s);
				}
			}
		});
		c.startLoop();
		FreshClasses.await(until, 15000);
		return c;
	}

	/** n frames in the state, on a client that is only a 765x503 canvas; the presses so far. */
	static List<Point> draw(GameState state, int loginIndex, int n) throws Exception
	{
		Canvas canvas = new Canvas();
		canvas.setSize(765, 503);
		canvas.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				presses.add(e.getPoint());
			}
		});
		Client c = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[]{Client.class},
			(p, m, a) -> m.getName().equals("getCanvas") ? canvas : null);
		for (int i = 0; i < n; i++)
		{
			HeadlessLogin.tick(c, state, loginIndex);
		}
		// An empty invokeAndWait returns only after the events queued ahead of it have been
		// dispatched, so the presses posted by tick are in the list.
		EventQueue.invokeAndWait(() -> { });
		return presses;
	}

	@Test
	void eulaPlayNowWelcomeAndADroppedConnection() throws Throwable
	{
		FreshClasses.run(getClass(), "eulaPlayDrop", "user.home=" + dir, ON, "runelite.headless.autologin.eula=true");
	}

	static void eulaPlayDrop() throws Exception
	{
		List<String> trace = new CopyOnWriteArrayList<>();
		// The scenario starts at login index 12 and drops the connection 1000 ms after login. The
		// wait ends once the index-9 screen has been seen, the last entry is LOGGED_IN 10 and no
		// reconnect is in progress.
		loop("{'loginIndex':12,'events':[{'type':'connectionLost','afterLoginMs':1000}]}", trace,
			() -> trace.contains("LOGIN_SCREEN 9") && trace.get(trace.size() - 1).equals("LOGGED_IN 10")
				&& !HeadlessLogin.isReconnecting());
		game.interrupt();
		// EULA (12) to the login form (10), login, welcome dismissed, then the drop:
		// CONNECTION_LOST, index 9, and the same login path again.
		assertEquals(List.of("LOGIN_SCREEN 12", "LOGIN_SCREEN 10", "LOGGING_IN 10", "LOGGED_IN 10 welcome", "LOGGED_IN 10",
			"CONNECTION_LOST 10", "LOGIN_SCREEN 9", "LOGIN_SCREEN 10", "LOGGING_IN 10", "LOGGED_IN 10 welcome",
			"LOGGED_IN 10"), trace);
	}

	@Test
	void welcomeFallbackPointWhenTheWidgetNeverShows() throws Throwable
	{
		FreshClasses.run(getClass(), "fallback", "user.home=" + dir, ON, "runelite.headless.autologin.cooldown=30");
	}

	static void fallback() throws Exception
	{
		List<String> trace = new CopyOnWriteArrayList<>();
		// the play widget sits in a hidden layer, so only the fallback point can dismiss the welcome screen
		loop("{'widgets':[{'id':24772608,'hidden':true,'widthMode':1,'heightMode':1,'children':[{'id':24772680,"
			+ "'xMode':1,'yMode':1,'y':80,'width':200,'height':60}]}]}", trace, () -> trace.size() == 4);
		game.interrupt();
		// The widget never counts as shown, so getting from "LOGGED_IN 10 welcome" to "LOGGED_IN
		// 10" relies on the fallback point. The wait ends once four entries are recorded.
		assertEquals(List.of("LOGIN_SCREEN 10", "LOGGING_IN 10", "LOGGED_IN 10 welcome", "LOGGED_IN 10"), trace);
	}

	@Test
	void manualLaunchesOnceAtTheDefaultPointAndGivesUpAfterThreeFailures() throws Throwable
	{
		// with a bad Play Now point
		FreshClasses.run(getClass(), "manual", ON, "runelite.headless.autologin.manual=true",
			"runelite.headless.autologin.launch=true", "runelite.headless.autologin.point=400,2x0");
	}

	static void manual() throws Exception
	{
		List<String> log = FreshClasses.log(HeadlessLogin.class.getName());
		// Before onPluginsStarted, 50 frames on the login form press nothing, and the malformed
		// point "400,2x0" falls back to 382,248.
		assertEquals(0, draw(GameState.LOGIN_SCREEN, 10, 50).size());
		assertTrue(log.contains("[headless-login] bad runelite.headless.autologin.point '400,2x0', using default 382,248"));
		HeadlessLogin.onPluginsStarted();
		// After the plugins start, 20 more frames still press nothing. Within the next 300 frames
		// there is exactly one press, at the default point.
		assertEquals(0, draw(GameState.LOGIN_SCREEN, 10, 20).size());
		assertEquals(List.of(new Point(382, 248)), draw(GameState.LOGIN_SCREEN, 10, 300));
		// a login that gets in breaks the streak
		for (String s : ("LOGGING_IN LOGIN_SCREEN LOGGING_IN LOGIN_SCREEN LOGGING_IN LOGGED_IN LOGIN_SCREEN LOGGING_IN "
			+ "LOGIN_SCREEN LOGGING_IN LOGIN_SCREEN").split(" "))
		{
			// Failures counted as LOGGING_IN followed by LOGIN_SCREEN: 1, 2, then LOGGED_IN resets
			// the count, then 1 and 2 again. The pair that follows is the third failure in a row.
			draw(GameState.valueOf(s), 10, 1);
		}
		assertFalse(HeadlessLogin.hasGivenUp());
		draw(GameState.LOGGING_IN, 10, 1);
		draw(GameState.LOGIN_SCREEN, 10, 1);
		assertTrue(HeadlessLogin.hasGivenUp());
		// Even after giving up, only the single launch press has been made.
		assertEquals(1, presses.size());
	}

	@Test
	void atMostThreeReconnectCycles() throws Throwable
	{
		FreshClasses.run(getClass(), "cycles", ON);
	}

	static void cycles() throws Exception
	{
		HeadlessLogin.noteSceneDraw();
		draw(GameState.LOGGED_IN, 10, 1);
		// Each of the four cycles drops the connection and then shows index 9 for 31*120 = 3720
		// frames. Only three cycles click: 30 presses each, all at 382,277, for 90 in total. The
		// fourth cycle finds the driver has given up.
		for (int cycle = 1; cycle <= 4; cycle++)
		{
			draw(GameState.CONNECTION_LOST, 10, 1);
			// 30 "Try again" clicks, 120 frames apart, then it gives up
			draw(GameState.LOGIN_SCREEN, 9, 31 * 120);
		}
		assertEquals(List.of(new Point(382, 277)), presses.stream().distinct().toList());
		assertEquals(3 * 30, presses.size());
		assertTrue(HeadlessLogin.hasGivenUp());
		assertFalse(HeadlessLogin.isReconnecting());
	}

	@Test
	void legacyHopsLogIntoTheHopWorldEveryTime() throws Throwable
	{
		FreshClasses.run(getClass(), "legacyHops", ON, "runelite.headless.autologin.legacy=true");
	}

	static void legacyHops() throws Exception
	{
		Canvas canvas = new Canvas();
		canvas.setSize(765, 503);
		int[] chosen = new int[1];
		List<String> seen = new ArrayList<>();
		World world = (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[]{World.class},
			(p, m, a) -> m.getName().equals("setId") ? chosen[0] = (int) a[0] : null);
		Client c = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[]{Client.class}, (p, m, a) ->
		{
			switch (m.getName())
			{
				case "getCanvas":
					return canvas;
				case "createWorld":
					return world;
				case "changeWorld":
					seen.add("W" + chosen[0]);
					return null;
				case "setPassword":
					seen.add("submit");
					return null;
				default:
					return null;
			}
		});
		// each hop's relog needs one submit on the login form
		List<String> expected = new ArrayList<>();
		// Six hops, more than the three-cycle limit above. Each hop requests world 300+hop, shows
		// one logged-in frame and 120 login-form frames at index 2, then a scene draw and
		// LOGGED_IN. Each hop must log its world once followed by one submit, and the driver must
		// not give up.
		for (int hop = 1; hop <= 6; hop++)
		{
			HeadlessLogin.requestWorldHop(300 + hop, "w" + hop, false);
			HeadlessLogin.tick(c, GameState.LOGGED_IN, 0);
			for (int i = 0; i < 120; i++)
			{
				HeadlessLogin.tick(c, GameState.LOGIN_SCREEN, 2);
			}
			HeadlessLogin.noteSceneDraw();
			HeadlessLogin.tick(c, GameState.LOGGED_IN, 2);
			expected.addAll(List.of("W" + (300 + hop), "submit"));
		}
		assertEquals(expected, seen);
		assertFalse(HeadlessLogin.hasGivenUp());
	}
}
