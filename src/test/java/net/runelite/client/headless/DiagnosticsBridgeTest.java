/*
 * Checks the engine report first before any plugins or client are given, then with a game loop
 * logged in to world 302 and one plugin enabled. It also checks that the freeze watchdog logs a
 * thread dump once while the client thread is held for about 25 s, and logs one more line when the
 * thread runs again. The body runs on fresh classes under a temporary home, and the game thread is
 * interrupted however the body ends.
 */
package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.runelite.client.RuneLiteProperties;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ProfileManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticsBridgeTest
{
	@TempDir
	Path dir;

	@PluginDescriptor(name = "Zoom")
	static class Zoom extends Plugin
	{
	}

	@Test
	void reportsTheEngineAndDumpsAHeldGameLoopOnce() throws Throwable
	{
		FreshClasses.run(getClass(), "report", "user.home=" + dir, HeadlessLoginTest.ON);
	}

	static void report() throws Exception
	{
		List<String> log = FreshClasses.log(DiagnosticsBridge.class.getName());
		// The report is a JSON string, so its newlines show up as an escaped backslash-n.
		assertTrue(DiagnosticsBridge.engineReport().contains("\\nPlugins: (not loaded yet)\\n"));

		List<String> trace = new CopyOnWriteArrayList<>();
		// The name is given with spaces around it, and the report's names list must hold it
		// trimmed.
		StandInClient c = HeadlessLoginTest.loop("{'world':302,'localPlayer':{'name':' Zezima '}}", trace,
			() -> trace.contains("LOGGED_IN 10"));
		PluginManager plugins = new PluginManager(null, new ConfigManager(new ProfileManager()), null);
		plugins.add(new Zoom());
		DiagnosticsBridge.init(plugins, c);
		try
		{
			String r = DiagnosticsBridge.engineReport();
			// The text field's first line holds the version, state, world and heap, in that order.
			assertTrue(r.startsWith(FreshClasses.q("{'names':['Zezima'],'text':'RuneLite ") + RuneLiteProperties.getVersion()
				+ " | LOGGED_IN | world 302 | heap "), r);
			// The quotes are escaped because the thread listing inside the JSON names the Client
			// thread as a daemon.
			for (String part : new String[]{"\\nAudio: ", "\\nFrame-rate cap: none\\n",
				"\\nBuilt-in plugins on (1): Zoom\\n", "\\n\\\"Client\\\" daemon "})
			{
				assertTrue(r.contains(part), part);
			}

			// Sets how long the loop holds the client thread; the wait below allows 10 s beyond
			// that.
			HeadlessLoginTest.holdMs = 25_000;
			FreshClasses.await(() -> log.stream().anyMatch(l -> l.startsWith("[freeze] the client thread is running again")),
				35_000);
			// Exactly two lines are expected: the stall with its thread dump, logged once, and
			// then the recovery.
			assertEquals(2, log.size(), log.toString());
			assertTrue(log.get(0).matches("(?s)\\[freeze] the client thread has not run for 2\\d s \\(LOGGED_IN\\); "
				+ "thread dump:\nThreads \\(.*"));
			assertTrue(log.get(1).matches("\\[freeze] the client thread is running again after 2\\d s"));
		}
		finally
		{
			// the watchdog idles without a client
			DiagnosticsBridge.init(null, null);
			// Stops the game thread that the loop started, even when an assertion has failed.
			HeadlessLoginTest.game.interrupt();
		}
	}
}
