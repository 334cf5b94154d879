package net.runelite.client.headless;

import java.awt.Canvas;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets RuneLite's shipped {@code gpu} plugin running on-device.
 *
 * <p>Same recipe as {@link RLHDStarter}. It forces {@code gpu.uiScalingMode}
 * to LINEAR and seeds vsync on first launch. Then, at the login screen or when
 * logged in, it re-validates the canvas on the EDT if needed and calls
 * {@code loadAndStartPlugin} until {@code client.isGpu()} turns true or
 * {@code MAX_ATTEMPTS} is reached.
 *
 * <p>{@code -Drunelite.routecgpu=true} to enable.
 */
public final class RouteCGpuStarter
{
	private static final Logger log = LoggerFactory.getLogger(RouteCGpuStarter.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.routecgpu");

	private static final String GPU_PLUGIN = "net.runelite.client.plugins.gpu.GpuPlugin";
	private static final int MAX_ATTEMPTS = 30;
	// Persisted marker for the first-launch-only vsync=ON seed, so relaunches
	// never re-write it and user changes survive.
	private static final String VSYNC_SEEDED_KEY = "mobileVsyncSeeded";

	private static boolean done;
	private static int attempts;
	private static long lastActionMs;

	private static boolean uiModeForced;

	private RouteCGpuStarter()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	public static void tick(Client client)
	{
		// Success is checked first, so a running renderer latches done before any config or load
		// work.
		if (!ENABLED || done || client == null) return;

		// Verified success: the renderer is up.
		if (client.isGpu())
		{
			done = true;
			log.info("[routecgpu] GPU active (isGpu=true) — done after {} attempt(s)", attempts);
			return;
		}

		// Force the UI scaling mode once the gpu config group accepts it.
		if (!uiModeForced)
		{
			// Runs before the game-state check and unthrottled, so it retries on every tick until
			// the group reports ok.
			String cr = MobileUiBridge.setConfig("gpu", "uiScalingMode", "LINEAR");
			if (cr.contains("\"ok\":true"))
			{
				uiModeForced = true;
				log.info("[routecgpu] forced gpu.uiScalingMode=LINEAR (scale-shader-free) -> {}", cr);
				// vsync=ON default, first launch only.
				seedVsync();
			}
			// Returns even on success, so loading starts on a later tick.
			return;
		}

		GameState gs = client.getGameState();
		if (gs != GameState.LOGGED_IN && gs != GameState.LOGIN_SCREEN) return;

		long now = System.currentTimeMillis();
		// Example: an action at 10 000 ms blocks ticks until 11 500 ms. With 30 attempts, giving
		// up takes at least 29 × 1.5 = 43.5 s.
		if (lastActionMs != 0 && now - lastActionMs < 1500) return;
		lastActionMs = now;

		Canvas canvas = client.getCanvas();
		boolean valid = (canvas != null) && canvas.isValid();
		attempts++;
		log.info("[routecgpu] {} GPU not yet active (attempt {}/{}): canvas={} valid={}",
			gs, attempts, MAX_ATTEMPTS, (canvas == null) ? "null" : "present", valid);

		// Re-validate the canvas on the EDT if it is not valid yet.
		if (canvas != null && !valid)
		{
			SwingUtilities.invokeLater(() -> {
				try
				{
					synchronized (canvas.getTreeLock())
					{
						canvas.validate();
					}
					log.info("[routecgpu] canvas.validate() -> valid={}", canvas.isValid());
				}
				catch (Throwable t)
				{
					log.warn("[routecgpu] canvas.validate() failed", t);
				}
			});
		}

		// Load+start on every attempt: a transient fault on one attempt can be
		// healed by a later one.
		String r = MobileUiBridge.loadAndStartPlugin(GPU_PLUGIN);
		log.info("[routecgpu] loadAndStartPlugin({}) -> {}", GPU_PLUGIN, r);
		// Dump plugin diagnostics on the first attempts if the plugin is missing.
		if (r.contains("no-such-plugin") && attempts <= 2)
		{
			log.info("[routecgpu] plugin diag: {}", MobileUiBridge.pluginDiag("gpu"));
		}

		// Give up finitely.
		if (attempts >= MAX_ATTEMPTS)
		{
			done = true;
			log.warn("[routecgpu] giving up after {} attempts — GPU plugin did not become active", attempts);
		}
	}

	// Seeds vsync=ON once; later launches no-op so a user change sticks.
	private static void seedVsync()
	{
		// Marker "1" means already seeded. The mode is written before the marker so the marker is
		// never set alone.
		if ("1".equals(MobileUiBridge.getConfig("gpu", VSYNC_SEEDED_KEY))) return;
		MobileUiBridge.setConfig("gpu", "vsyncMode", "ON");
		MobileUiBridge.setConfig("gpu", VSYNC_SEEDED_KEY, "1");
		MobileUiBridge.flushConfigQueued();
		log.info("[routecgpu] seeded gpu.vsyncMode=ON (first launch)");
	}
}
