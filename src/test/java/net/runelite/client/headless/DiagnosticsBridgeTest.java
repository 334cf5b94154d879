package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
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

	@PluginDescriptor(name = "Secret", hidden = true)
	static class Secret extends Plugin
	{
	}

	@Test
	void reportsTheEngineAndDumpsAHeldGameLoopOnce() throws Exception
	{
		FreshClasses.run(Report.class, "user.home=" + dir, "runelite.headless.autologin=true");
	}

	static class Report implements Callable<Object>
	{
		public Object call() throws Exception
		{
			List<String> log = FreshClasses.log(DiagnosticsBridge.class.getName());
			assertTrue(DiagnosticsBridge.engineReport().contains("\\nPlugins: (not loaded yet)\\n"));

			List<String> trace = new CopyOnWriteArrayList<>();
			StandInClient c = HeadlessLoginTest.loop("{\"world\":302,\"localPlayer\":{\"name\":\" Zezima \"}}", trace,
				() -> trace.size() > 3 && trace.get(trace.size() - 1).equals("LOGGED_IN 10"));
			PluginManager plugins = new PluginManager(null, new ConfigManager(new ProfileManager()), null);
			plugins.add(new Zoom());
			plugins.add(new Secret());
			DiagnosticsBridge.init(plugins, c);
			Field watchdog = DiagnosticsBridge.class.getDeclaredField("watchdog");
			watchdog.setAccessible(true);
			try
			{
				String r = DiagnosticsBridge.engineReport();
				assertTrue(r.startsWith("{\"names\":[\"Zezima\"],\"text\":\"RuneLite " + RuneLiteProperties.getVersion()
					+ " | LOGGED_IN | world 302 | heap "), r);
				for (String part : new String[]{"\\nAudio: ", "\\nFrame-rate cap: none\\n",
					"\\nBuilt-in plugins on (1): Zoom\\n", "\\nThreads (", "\\n\\\"Client\\\" daemon "})
				{
					assertTrue(r.contains(part), part);
				}

				HeadlessLoginTest.holdMs = 25_000;
				FreshClasses.await(() -> log.stream().anyMatch(l -> l.startsWith("[freeze] the client thread is running again")),
					35_000);
				assertEquals(1, log.stream().filter(l -> l.startsWith("[freeze] the client thread has not run for 2")
					&& l.contains(" s (LOGGED_IN); thread dump:\nThreads (")).count(), log.toString());
				assertTrue(log.stream().anyMatch(l -> l.matches("\\[freeze] the client thread is running again after 2\\d s")),
					log.toString());
			}
			finally
			{
				HeadlessLoginTest.game.interrupt();
				((Thread) watchdog.get(null)).interrupt();
			}
			return null;
		}
	}
}
