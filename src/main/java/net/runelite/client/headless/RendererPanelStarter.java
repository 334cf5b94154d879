package net.runelite.client.headless;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the GPU and 117HD plugins without starting them, so their entries are
 * available in the plugin panel. It runs once, when the client is at the login
 * screen or logged in.
 *
 * <p>{@code -Drunelite.rendererpanel=true} to enable.
 */
public final class RendererPanelStarter {
	private static final Logger log = LoggerFactory.getLogger(RendererPanelStarter.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.rendererpanel");

	private static final String GPU_PLUGIN = "net.runelite.client.plugins.gpu.GpuPlugin";
	private static final String HD_PLUGIN = "rs117.hd.HdPlugin";

	private static boolean done;

	private RendererPanelStarter() {
	}

	public static boolean isEnabled() {
		return ENABLED;
	}

	public static void tick(Client client) {
		if (!ENABLED || done || client == null) return;

		GameState gs = client.getGameState();
		if (gs != GameState.LOGGED_IN && gs != GameState.LOGIN_SCREEN) return;

		// Latched before loading, so a failed or throwing load is not retried.
		done = true;
		String g = MobileUiBridge.loadPluginNoStart(GPU_PLUGIN);
		// Migrate stale RLHD 1.5 config values before 117HD is loaded.
		RLHDStarter.migrateRlhd16Config();
		String h = MobileUiBridge.loadPluginNoStart(HD_PLUGIN);
		log.info("[rendererpanel] loaded for the panel: GPU -> {} | 117HD -> {}", g, h);
	}
}
