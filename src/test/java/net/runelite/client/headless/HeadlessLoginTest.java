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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.runelite.api.Client;
import net.runelite.api.GameState;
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
	private static final String ON = "runelite.headless.autologin=true";

	@TempDir
	Path dir;

	/** The game loop's thread, and how long its next frame is to hold it. */
	static volatile Thread game;
	static volatile long holdMs;

	/**
	 * Starts the game stand-in's loop on the scenario (in user.home) and waits until {@code until} holds, recording
	 * each change of state, login index and shown welcome screen.
	 */
	static StandInClient loop(String scenario, List<String> trace, BooleanSupplier until) throws Exception
	{
		Path f = Files.writeString(Path.of(System.getProperty("user.home"), "scenario.json"), scenario);
		System.setProperty("standin.scenario", f.toString());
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
				game = Thread.currentThread();
				if (holdMs > 0)
				{
					Thread.sleep(holdMs);
					holdMs = 0;
				}
				String s = c.getGameState() + " " + c.getLoginIndex() + (c.getWidget(24772680).isSelfHidden() ? "" : " welcome");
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

	static final List<Point> presses = new CopyOnWriteArrayList<>();

	/** A client that is only a 765x503 canvas recording where it is pressed. */
	static Client canvasOnly()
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
		return (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[]{Client.class},
			(p, m, a) -> m.getName().equals("getCanvas") ? canvas : null);
	}

	/** n frames in the state; the presses so far. */
	static List<Point> draw(Client c, GameState state, int loginIndex, int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			HeadlessLogin.tick(c, state, loginIndex);
		}
		EventQueue.invokeAndWait(() -> { });
		return presses;
	}

	@Test
	void acceptsTheEulaPlaysDismissesTheWelcomeAndRecoversADroppedConnection() throws Exception
	{
		FreshClasses.run(EulaPlayDrop.class, "user.home=" + dir, ON, "runelite.headless.autologin.eula=true");
	}

	static class EulaPlayDrop implements Callable<Object>
	{
		public Object call() throws Exception
		{
			List<String> trace = new CopyOnWriteArrayList<>();
			loop("{\"loginIndex\":12,\"events\":[{\"type\":\"connectionLost\",\"afterLoginMs\":1000}]}", trace,
				() -> trace.contains("LOGIN_SCREEN 9") && trace.get(trace.size() - 1).equals("LOGGED_IN 10")
					&& !HeadlessLogin.isReconnecting());
			game.interrupt();
			assertEquals(List.of("LOGIN_SCREEN 12", "LOGIN_SCREEN 10", "LOGGING_IN 10", "LOGGED_IN 10 welcome",
				"LOGGED_IN 10", "CONNECTION_LOST 10", "LOGIN_SCREEN 9", "LOGIN_SCREEN 10", "LOGGING_IN 10",
				"LOGGED_IN 10 welcome", "LOGGED_IN 10"), trace);
			assertFalse(HeadlessLogin.isReconnecting() || HeadlessLogin.hasGivenUp());
			return null;
		}
	}

	@Test
	void clicksTheScaledFallbackWhenTheWelcomeWidgetNeverShows() throws Exception
	{
		FreshClasses.run(Fallback.class, "user.home=" + dir, ON, "runelite.headless.autologin.cooldown=30");
	}

	static class Fallback implements Callable<Object>
	{
		public Object call() throws Exception
		{
			List<String> log = FreshClasses.log(HeadlessLogin.class.getName());
			List<String> trace = new CopyOnWriteArrayList<>();
			// the play widget sits in a hidden layer, so it never shows
			loop("{\"widgets\":[{\"id\":24772608,\"hidden\":true,\"widthMode\":1,\"heightMode\":1,\"children\":[{\"id\":24772680,\"xMode\":1,\"yMode\":1,"
				+ "\"y\":80,\"width\":200,\"height\":60}]}]}", trace, () -> trace.size() == 4);
			game.interrupt();
			assertEquals(List.of("LOGIN_SCREEN 10", "LOGGING_IN 10", "LOGGED_IN 10 welcome", "LOGGED_IN 10"), trace);
			assertTrue(log.stream().anyMatch(l -> l.contains("no play widget after 30 frames, clicking 382,337 scaled to "
				+ "canvas 765x503 (attempt 1/5)")), log.toString());
			return null;
		}
	}

	@Test
	void manualModeLaunchesOnceAfterPluginsStartAndGivesUpAfterThreeFailedLogins() throws Exception
	{
		FreshClasses.run(Manual.class, ON, "runelite.headless.autologin.manual=true", "runelite.headless.autologin.launch=true");
	}

	static class Manual implements Callable<Object>
	{
		public Object call() throws Exception
		{
			Client c = canvasOnly();
			assertEquals(0, draw(c, GameState.LOGIN_SCREEN, 10, 50).size());
			HeadlessLogin.onPluginsStarted();
			assertEquals(0, draw(c, GameState.LOGIN_SCREEN, 10, 20).size());
			assertEquals(List.of(new Point(382, 248)), draw(c, GameState.LOGIN_SCREEN, 10, 300));
			fail(c);
			fail(c);
			// a login that gets in breaks the streak
			draw(c, GameState.LOGGING_IN, 10, 1);
			draw(c, GameState.LOGGED_IN, 10, 1);
			draw(c, GameState.LOGIN_SCREEN, 10, 1);
			fail(c);
			fail(c);
			assertFalse(HeadlessLogin.hasGivenUp());
			fail(c);
			assertTrue(HeadlessLogin.hasGivenUp());
			assertEquals(1, presses.size());
			return null;
		}

		static void fail(Client c) throws Exception
		{
			draw(c, GameState.LOGGING_IN, 10, 1);
			draw(c, GameState.LOGIN_SCREEN, 10, 1);
		}
	}

	@Test
	void reconnectsAtMostThreeCyclesWithoutGettingBackIn() throws Exception
	{
		FreshClasses.run(Cycles.class, ON);
	}

	static class Cycles implements Callable<Object>
	{
		public Object call() throws Exception
		{
			Client c = canvasOnly();
			HeadlessLogin.noteSceneDraw();
			draw(c, GameState.LOGGED_IN, 10, 1);
			for (int cycle = 1; cycle <= 4; cycle++)
			{
				int before = presses.size();
				draw(c, GameState.CONNECTION_LOST, 10, 1);
				// 30 "Try again" clicks, 120 frames apart, then it gives up
				draw(c, GameState.LOGIN_SCREEN, 9, 31 * 120);
				assertEquals(cycle <= 3 ? 30 : 0, presses.size() - before);
				assertEquals(new Point(382, 277), presses.get(presses.size() - 1));
				assertTrue(HeadlessLogin.hasGivenUp());
			}
			assertFalse(HeadlessLogin.isReconnecting());
			return null;
		}
	}

	@Test
	void badPlayNowPointFallsBackWithAWarning() throws Exception
	{
		FreshClasses.run(BadPoint.class, ON, "runelite.headless.autologin.point=400,2x0");
	}

	static class BadPoint implements Callable<Object>
	{
		public Object call() throws Exception
		{
			List<String> log = FreshClasses.log(HeadlessLogin.class.getName());
			assertEquals(List.of(new Point(382, 248)), draw(canvasOnly(), GameState.LOGIN_SCREEN, 10, 20));
			assertTrue(log.contains("[headless-login] bad runelite.headless.autologin.point '400,2x0', using default 382,248"));
			return null;
		}
	}
}
