/*
 * Starts a full client once per renderer starter, each in fresh classes with its own temporary
 * home and that starter switched on, then checks its log and the plugin and config state it
 * leaves. The GPU case also stops the GPU plugin, to show the CPU fps unlock only comes once the
 * GPU is off. The HD case checks its forced settings and that HD ends up active. The panel case
 * checks that both renderers are loaded but neither is started.
 */
package net.runelite.client.headless;

import static net.runelite.client.headless.FreshClasses.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import net.runelite.api.GameState;
import net.runelite.client.RuneLite;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The renderer starters, each from the start with its switch. */
class RendererStartersTest
{
	/**
	 * Passed in as user.home, so each client run writes its files under a folder JUnit creates for
	 * the test.
	 */
	@TempDir
	Path dir;

	@Test
	void gpuStarterTurnsTheGpuOnAndTheCpuUnlockWaitsUntilItIsOff() throws Throwable
	{
		FreshClasses.run(getClass(), "gpuThenCpu", "user.home=" + dir, FreshClasses.SAMPLE, HeadlessLoginTest.ON,
			"runelite.mobileui=true", "runelite.routecgpu=true", "runelite.cpu.unlockfps=45");
	}

	static void gpuThenCpu() throws Exception
	{
		List<String> cpu = FreshClasses.log(CpuFpsStarter.class.getName());
		StandInClient c = FreshClasses.start();
		// Allows up to 20 seconds for the starter to turn the GPU on and for the login to reach
		// the world.
		await(() -> c.isGpu() && c.getGameState() == GameState.LOGGED_IN, 20000);
		assertEquals("LINEAR", MobileUiBridge.getConfig("gpu", "uiScalingMode"));
		assertEquals("ON", MobileUiBridge.getConfig("gpu", "vsyncMode"));
		// Older lines are dropped so the 300 ms window only catches what the CPU starter does
		// while the GPU runs, which must be nothing.
		cpu.clear();
		Thread.sleep(300);
		assertEquals(List.of(), cpu, "left alone on GPU");

		PluginManager plugins = RuneLite.getInjector().getInstance(PluginManager.class);
		Plugin gpu = plugins.getPlugins().stream().filter(p -> p instanceof GpuPlugin).findFirst().get();
		// The stop runs on the Swing event thread and is waited for, so the GPU is off before the
		// 5 second wait starts. The 45 in the expected line is the runelite.cpu.unlockfps value.
		SwingUtilities.invokeAndWait(() -> plugins.stopPlugin(gpu));
		await(() -> cpu.contains("[cpufps] CPU renderer unlocked to 45 fps"), 5000);
	}

	@Test
	void hdStarterForcesItsSettingsThenStartsHdOnceInTheWorld() throws Throwable
	{
		FreshClasses.run(getClass(), "hdInWorld", "user.home=" + dir, FreshClasses.SAMPLE, HeadlessLoginTest.ON,
			"runelite.mobileui=true", "runelite.routecrlhd=true", "runelite.routecrlhd.startInWorld=true");
	}

	static void hdInWorld() throws Exception
	{
		List<String> log = FreshClasses.log(RLHDStarter.class.getName());
		StandInClient c = FreshClasses.start();
		await(c::isGpu, 20000);
		// Order matters: the forced config is applied first, then the first in-world check still
		// finds 117HD inactive, as attempt 1 of 40.
		assertTrue(log.get(0).startsWith("[routecrlhd] Android config applied"), log.toString());
		assertTrue(log.get(1).startsWith("[routecrlhd] LOGGED_IN 117HD not yet active (attempt 1/40)"), log.toString());
		assertEquals("OFF", MobileUiBridge.getConfig("hd", "tiledLighting"));
		assertEquals("MSAA_4", MobileUiBridge.getConfig("hd", "antiAliasingMode"));
		// Once the GPU is on, the HD plugin reports itself active.
		assertTrue(MobileUiBridge.pluginDiag("HdPlugin").contains("\"active\":true"));
	}

	@Test
	void panelStarterLoadsBothRenderersWithoutStartingThem() throws Throwable
	{
		FreshClasses.run(getClass(), "panel", "user.home=" + dir, FreshClasses.SAMPLE, "runelite.mobileui=true",
			"runelite.rendererpanel=true");
	}

	static void panel() throws Exception
	{
		List<String> log = FreshClasses.log(RendererPanelStarter.class.getName());
		StandInClient c = FreshClasses.start();
		await(() -> !log.isEmpty(), 20000);
		// One line, with {"ok":true} shown for loading each renderer.
		assertEquals(List.of("[rendererpanel] loaded for the panel: GPU -> {\"ok\":true} | 117HD -> {\"ok\":true}"), log);
		String diag = MobileUiBridge.pluginDiag(".");
		// Both plugins are enabled but not active, so loading them for the panel does not start
		// them.
		assertTrue(diag.contains("GpuPlugin\",\"enabled\":true,\"active\":false}"), diag);
		assertTrue(diag.contains("HdPlugin\",\"enabled\":true,\"active\":false}"), diag);
		// After 300 ms more the client is still not on GPU and no second line has appeared.
		Thread.sleep(300);
		assertFalse(c.isGpu());
		assertEquals(1, log.size(), "loaded once");
	}
}
