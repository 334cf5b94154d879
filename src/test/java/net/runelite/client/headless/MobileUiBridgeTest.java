/*
 * Drives MobileUiBridge through its static entry points against a StandInClient built from a
 * scenario file with one hidden text widget. The cases share the bridge's state and run in a fixed
 * order. They cover refusal before init and config writes and flushes after it, plugin loading and
 * starting, tap routing inside an opened navigation panel, closing the panel when the widget
 * appears, and frame-rate pacing of tick. Each case relies on what the earlier ones set up: the
 * plugin manager from the first, and the "Rows" panel from the third.
 */
package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ProfileManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.NavigationButton;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The bridge keeps its state in statics, so the cases run in order: the first one calls init. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MobileUiBridgeTest
{
	private static final String OK = "{\"ok\":true}";
	/**
	 * Id of the scenario's hidden text widget; the prompt case shows it by clearing its hidden
	 * flag.
	 */
	private static final int HOP_PROMPT = 12648450;

	private static StandInClient client;
	private static PluginManager plugins;
	/**
	 * Counts sendConfig calls on the config manager made in the first case, so flushes can be told
	 * apart from writes.
	 */
	private static int flushes;

	public static class Probe extends Plugin
	{
		/**
		 * Static, so it counts startUp calls across every instance the plugin manager creates.
		 */
		static int starts;

		@Override
		protected void startUp()
		{
			starts++;
		}
	}

	public static class Idle extends Plugin
	{
	}

	@BeforeAll
	static void game() throws Exception
	{
		Path home = Files.createTempDirectory("mobileui-home");
		System.setProperty("user.home", home.toString());
		Path scenario = home.resolve("scenario.json");
		Files.writeString(scenario, "{\"widgets\":[{\"id\":" + HOP_PROMPT
			+ ",\"type\":4,\"hidden\":true,\"text\":\"Are you sure you want to switch to World 302?\"}]}");
		// The scenario path is needed only while the StandInClient is constructed; finally clears
		// it even if construction throws.
		System.setProperty("standin.scenario", scenario.toString());
		try
		{
			client = new StandInClient(new EventBus(), new ClientThread(), () -> null);
		}
		finally
		{
			System.clearProperty("standin.scenario");
		}
	}

	@Test
	@Order(1)
	void configIsRefusedBeforeInitThenWrittenAndFlushed()
	{
		// Before init every entry point refuses: setConfig and loadAndStartPlugin answer
		// "unavailable", getConfig returns null, and setConfigNow returns false.
		assertEquals("{\"ok\":false,\"error\":\"unavailable\"}", MobileUiBridge.setConfig("gpu", "uiScalingMode", "LINEAR"));
		assertEquals(null, MobileUiBridge.getConfig("gpu", "uiScalingMode"));
		assertEquals(false, MobileUiBridge.setConfigNow("hd", "tiledLighting", "ON"));
		assertEquals("{\"ok\":false,\"error\":\"unavailable\"}", MobileUiBridge.loadAndStartPlugin(Probe.class.getName()));

		// Overrides sendConfig to count flushes instead of sending anything.
		ConfigManager config = new ConfigManager(new ProfileManager())
		{
			@Override
			public synchronized void sendConfig()
			{
				flushes++;
			}
		};
		plugins = new PluginManager(Guice.createInjector(), config, new EventBus());
		MobileUiBridge.init(plugins, config, new ClientThread(), client, new EventBus());

		assertEquals(OK, MobileUiBridge.setConfig("gpu", "uiScalingMode", "LINEAR"));
		assertEquals("LINEAR", config.getConfiguration("gpu", "uiScalingMode"));
		// setConfig stores the value at once but does not flush.
		assertEquals(0, flushes);

		// The 117HD v1.5 migration reads, writes at once and flushes through the bridge.
		MobileUiBridge.setConfig("hd", "tiledLighting", "true");
		RLHDStarter.migrateRlhd16Config();
		assertEquals("ON", MobileUiBridge.getConfig("hd", "tiledLighting"));
		// The migration turns the stored "true" into "ON" and flushes twice, taking the count from
		// 0 to 2.
		assertEquals(2, flushes);
	}

	@Test
	@Order(2)
	void pluginsLoadOnceStartOnceAndUnknownClassesAreNamed()
	{
		assertEquals("{\"ok\":false,\"error\":\"no-such-plugin\"}", MobileUiBridge.loadAndStartPlugin("no.such.Plugin"));
		assertEquals("{\"ok\":false,\"error\":\"no-such-plugin\"}", MobileUiBridge.loadPluginNoStart("no.such.Plugin"));
		// A class that exists but is not a plugin fails to load, which is reported differently
		// from a class that cannot be found.
		assertEquals("{\"ok\":false,\"error\":\"load-failed\"}", MobileUiBridge.loadPluginNoStart("java.lang.String"));

		assertEquals(OK, MobileUiBridge.loadPluginNoStart(Idle.class.getName()));
		assertEquals(OK, MobileUiBridge.loadAndStartPlugin(Probe.class.getName()));
		// Starting the same class a second time still answers OK, but startUp has run only once
		// and the manager holds just Idle and Probe.
		assertEquals(OK, MobileUiBridge.loadAndStartPlugin(Probe.class.getName()));
		assertEquals(1, Probe.starts);
		assertEquals(2, plugins.getPlugins().size());

		// The filter matches the nested classes, whose names contain the outer class name; Idle is
		// enabled but not started, while Probe is active.
		String diag = MobileUiBridge.pluginDiag("MobileUiBridgeTest");
		assertTrue(diag.contains("Idle\",\"enabled\":true,\"active\":false}"), diag);
		assertTrue(diag.contains("Probe\",\"enabled\":true,\"active\":true}"), diag);
	}

	@Test
	@Order(3)
	void panelTapsCountRepeatsOnOneRowAndStartOverOnAnotherRowOrPanel()
	{
		List<Integer> clicks = new ArrayList<>();
		// One column with two rows; in a 200 x 80 panel each row is 40 px high, so y 10 and y 30
		// fall on the gpu row and y 50 on the hd row.
		JPanel rows = new JPanel(new GridLayout(0, 1));
		for (String group : new String[]{"gpu", "hd"})
		{
			JPanel row = new JPanel(new BorderLayout());
			row.add(new JLabel(group));
			row.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					clicks.add(e.getClickCount());
				}
			});
			rows.add(row);
		}
		MobileUiBridge.registerNav(new NavigationButton("Rows", rows));
		MobileUiBridge.registerNav(new NavigationButton("Other", new JPanel()));
		assertTrue(MobileUiBridge.navJson().contains("{\"tooltip\":\"Rows\",\"hasPanel\":true}"), MobileUiBridge.navJson());

		assertEquals(OK, MobileUiBridge.openNav("Rows", 200, 80));
		assertEquals(200, MobileUiBridge.panelFrame().getWidth());
		// Taps at (10,10) and (150,30) hit the same row, so their click counts are 1 then 2;
		// (10,50) moves to the other row and starts again at 1; opening Other and then Rows again
		// also starts over, so the last tap counts 1.
		MobileUiBridge.panelTap(10, 10);
		assertEquals("{\"ok\":true,\"clicks\":2}", MobileUiBridge.panelTap(150, 30));
		MobileUiBridge.panelTap(10, 50);
		MobileUiBridge.openNav("Other", 200, 80);
		MobileUiBridge.openNav("Rows", 200, 80);
		MobileUiBridge.panelTap(10, 50);
		assertEquals(List.of(1, 2, 1, 1), clicks);
		assertEquals("{\"ok\":false,\"error\":\"no-such-nav\"}", MobileUiBridge.openNav("Missing", 10, 10));
	}

	@Test
	@Order(4)
	void worldSwitchPromptClosesThePanelWhenItAppears() throws Exception
	{
		Widget prompt = client.getWidget(HOP_PROMPT);
		// This first tick sees the prompt hidden; un-hiding it and ticking again is what closes
		// the panel.
		MobileUiBridge.tick(client);
		MobileUiBridge.openNav("Rows", 200, 80);
		prompt.setHidden(false);
		MobileUiBridge.tick(client);
		// Running an empty task on the event thread and waiting for it lets earlier queued Swing
		// work finish before navJson is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(MobileUiBridge.navJson().endsWith("\"open\":null}"), MobileUiBridge.navJson());

		// A panel opened while the prompt is already up stays open.
		MobileUiBridge.openNav("Rows", 200, 80);
		MobileUiBridge.tick(client);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(MobileUiBridge.navJson().endsWith("\"open\":\"Rows\"}"), MobileUiBridge.navJson());
		// Hides the prompt again, so later ticks start from the hidden state.
		prompt.setHidden(true);
	}

	@Test
	@Order(5)
	void frameCapPacesTicksAndTheReportSaysSo()
	{
		// At 20 fps the slots are 1000 / 20 = 50 ms apart, so six ticks need at least 250 ms; the
		// check asks only for 200.
		MobileUiBridge.setFpsCap(20);
		long start = System.nanoTime();
		for (int i = 0; i < 6; i++)
		{
			MobileUiBridge.tick(client);
		}
		long ms = (System.nanoTime() - start) / 1_000_000;
		// The first tick starts the schedule; each of the next five waits for its 50 ms slot.
		assertTrue(ms >= 200, ms + " ms");
		assertTrue(DiagnosticsBridge.engineReport().contains("Frame-rate cap: 20 fps"));

		// A cap of 0 is reported as none and removes the pacing, so six ticks must take under 150
		// ms.
		MobileUiBridge.setFpsCap(0);
		start = System.nanoTime();
		for (int i = 0; i < 6; i++)
		{
			MobileUiBridge.tick(client);
		}
		assertTrue((System.nanoTime() - start) / 1_000_000 < 150);
		assertTrue(DiagnosticsBridge.engineReport().contains("Frame-rate cap: none"));
	}
}
