package net.runelite.client.headless;

import java.awt.Canvas;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-device GPU activation for the 117HD plugin.
 *
 * <p>Once the client reaches an engaging game state, it forces a safe set of
 * 117HD config values and seeds the tunables on first launch. It then loads and
 * starts the plugin through
 * {@link MobileUiBridge#loadAndStartPlugin(String)}. If the canvas is not yet
 * valid, it is re-validated on the EDT.
 *
 * <p>Activation is detected by observing {@code client.isGpu()}. The starter
 * retries until that is true or until {@code MAX_ATTEMPTS} is reached.
 *
 * <p>Gated by {@code -Drunelite.routecrlhd=true}. With the property unset,
 * {@link #tick} does nothing.
 */
public final class RLHDStarter {
	/**
	 * Gates and state live in static fields, so every call shares one progress record for the
	 * JVM's lifetime and each gate is read once, at class load.
	 */
	private static final Logger log = LoggerFactory.getLogger(RLHDStarter.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.routecrlhd");
	private static final boolean START_IN_WORLD = Boolean.getBoolean("runelite.routecrlhd.startInWorld");
	// Opt-in overlay-surface self-test, run once after the GPU comes up.
	private static final boolean OVERLAY_SELFTEST = Boolean.getBoolean("runelite.rlhdOverlaySelfTest");

	private static final String HD_PLUGIN = "rs117.hd.HdPlugin";
	// Attempts before giving up.
	private static final int MAX_ATTEMPTS = 40;
	// Persisted marker: tunables have been seeded once.
	private static final String GFX_SEEDED_KEY = "iosGfxSeeded";
	// Persisted marker: the 1K shadow resolution has been applied once.
	private static final String GFX_SHADOWRES_KEY = "iosGfxShadowRes1k";
	// Once set, tick does nothing more.
	private static boolean done;
	/**
	 * Set only after the config pass fully succeeds; until then each throttled tick retries the
	 * probe.
	 */
	private static boolean configForced;
	/**
	 * Set after the first load call whatever its result, so the plugin is loaded and started at
	 * most once.
	 */
	private static boolean loadIssued;
	// One-shot guard for the overlay self-test (see OVERLAY_SELFTEST).
	private static boolean selfTestDone;
	private static int attempts;
	/**
	 * Zero means nothing has run yet, so the first engaged tick is not throttled.
	 */
	private static long lastActionMs;

	private RLHDStarter() {
	}

	public static boolean isEnabled() {
		return ENABLED;
	}

	/**
	 * True once the client is in a state where 117HD may be started: logged
	 * in, or at the login screen unless {@code startInWorld} is set, in which
	 * case only the logged-in state engages.
	 */
	static boolean engages(GameState gs, boolean startInWorld) {
		// With startInWorld set, LOGIN_SCREEN returns false and only LOGGED_IN engages.
		return gs == GameState.LOGGED_IN
			|| (gs == GameState.LOGIN_SCREEN && !startInWorld);
	}

	/**
	 * Checks success first, then game state, then a 1.5 s throttle. After that it runs either the
	 * config pass or one load attempt, never both in the same tick.
	 */
	public static void tick(Client client) {
		if (!ENABLED || done || client == null) return;

		// Checked before the throttle so success latches on the first tick it shows, even
		// mid-interval.
		if (client.isGpu()) {
			// Verified success. Run the opt-in overlay-surface self-test once,
			// then latch done.
			if (OVERLAY_SELFTEST && !selfTestDone) {
				selfTestDone = true;
				try {
					log.info("[routecrlhd] overlay self-test -> {}", MobileUiBridge.rlhdOverlaySelfTest());
				} catch (Throwable t) {
					log.warn("[routecrlhd] overlay self-test threw", t);
				}
			}
			done = true;
			log.info("[routecrlhd] GPU renderer active (isGpu=true) — 117HD up after {} attempt(s)", attempts);
			return;
		}

		GameState gs = client.getGameState();
		if (!engages(gs, START_IN_WORLD)) return;

		long now = System.currentTimeMillis();
		// Example: an action at 10 000 ms blocks ticks at 11 000 ms, and the next action runs at
		// 11 500 ms or later. Config ticks use throttle slots without counting as attempts.
		if (lastActionMs != 0 && now - lastActionMs < 1500) return;
		lastActionMs = now;

		// One-time config pass. It only runs once the 117HD config group accepts
		// writes (the probe reports ok). Until then, it retries on a later tick.
		if (!configForced) {
			// Read on every tick rather than cached, unlike the other gates.
			if (Boolean.getBoolean("runelite.gfxIos")) {
				// iOS config: probe, migrate, force safety values, seed tunables once.
				String probe = MobileUiBridge.setConfig("hd", "uiScalingMode", "LINEAR");
				// The probe write is also the first forced value. Returning before configForced is
				// set makes a later tick repeat the whole pass.
				if (!probe.contains("\"ok\":true")) return; // group not ready yet; retry.

				// Runs only after the probe shows the group accepts writes.
				migrateRlhd16Config();

				// Always-forced safety overrides.
				MobileUiBridge.setConfig("hd", "shadowFiltering", "SMOOTH_HIGH");
				MobileUiBridge.setConfig("hd", "daylightCycle", "OFF");
				MobileUiBridge.setConfig("hd", "windDisplacement", "false");
				MobileUiBridge.setConfig("hd", "characterDisplacement", "false");
				MobileUiBridge.setConfig("hd", "asyncModelProcessing", "false");
				MobileUiBridge.setConfig("hd", "sceneScalingMode", "LINEAR");

				// Tunables: seeded once on first run, then left to the persisted config.
				boolean seed = !"1".equals(MobileUiBridge.getConfig("hd", GFX_SEEDED_KEY));
				if (seed) {
					MobileUiBridge.setConfig("hd", "tiledLighting", "OFF");
					MobileUiBridge.setConfig("hd", "dynamicLights", "FEW");
					MobileUiBridge.setConfig("hd", "normalMapping", "true");
					MobileUiBridge.setConfig("hd", "shadowMode", "FAST");
					MobileUiBridge.setConfig("hd", "enableShadowTransparency", "false");
					MobileUiBridge.setConfig("hd", "antiAliasingMode", "MSAA_2");
					MobileUiBridge.setConfig("hd", "sceneResolutionScale", "85");
					MobileUiBridge.setConfig("hd", "drawDistance", "30");
					MobileUiBridge.setConfig("hd", "parallaxOcclusionMappingToggle", "false");
					// The marker is written after the tunables, so it is only set together with
					// them.
					MobileUiBridge.setConfig("hd", GFX_SEEDED_KEY, "1");
					MobileUiBridge.flushConfigQueued(); // seed survives relaunch
				}

				// 1K shadow map, applied once per install under its own marker key.
				if (!"1".equals(MobileUiBridge.getConfig("hd", GFX_SHADOWRES_KEY))) {
					MobileUiBridge.setConfig("hd", "shadowResolution", "RES_1024");
					MobileUiBridge.setConfig("hd", GFX_SHADOWRES_KEY, "1");
					MobileUiBridge.flushConfigQueued();
				}

				configForced = true;
				log.info("[routecrlhd] iOS config applied — safety forced (uiScaling/"
					+ "shadowFiltering/scaling LINEAR/SMOOTH_HIGH/LINEAR; wind/char-disp/async/"
					+ "day & night OFF); tunables {}",
					seed ? "SEEDED (first launch)"
						: "from persisted 117HD plugin config");
				// Canvas and plugin work waits at least one more throttle interval.
				return; // next tick acts on the window/plugin.
			}
			// Android config: probe, migrate, force safety values, seed tunables once.
			String probe = MobileUiBridge.setConfig("hd", "uiScalingMode", "LINEAR");
			if (!probe.contains("\"ok\":true")) return; // group not ready yet; retry.

			migrateRlhd16Config();

			// Always-forced safety overrides.
			MobileUiBridge.setConfig("hd", "asyncModelProcessing", "false");
			MobileUiBridge.setConfig("hd", "tiledLighting", "OFF");
			MobileUiBridge.setConfig("hd", "daylightCycle", "OFF");

			// Tunables: seeded once on first run, then left to the persisted config.
			boolean seed = !"1".equals(MobileUiBridge.getConfig("hd", GFX_SEEDED_KEY));
			if (seed) {
				MobileUiBridge.setConfig("hd", "antiAliasingMode", "MSAA_4");
				MobileUiBridge.setConfig("hd", "sceneResolutionScale", "85");
				MobileUiBridge.setConfig("hd", "anisotropicFilteringLevel", "16");
				MobileUiBridge.setConfig("hd", "drawDistance", "30");
				MobileUiBridge.setConfig("hd", "shadowResolution", "RES_1024");
				MobileUiBridge.setConfig("hd", "parallaxOcclusionMappingToggle", "false");
				MobileUiBridge.setConfig("hd", "windDisplacement", "false");
				MobileUiBridge.setConfig("hd", "characterDisplacement", "false");
				MobileUiBridge.setConfig("hd", "normalMapping", "true");
				MobileUiBridge.setConfig("hd", "dynamicLights", "SOME");
				MobileUiBridge.setConfig("hd", "shadowMode", "DETAILED");
				MobileUiBridge.setConfig("hd", "shadowFiltering", "SMOOTH_HIGH");
				MobileUiBridge.setConfig("hd", "sceneScalingMode", "LINEAR");
				MobileUiBridge.setConfig("hd", GFX_SEEDED_KEY, "1");
				MobileUiBridge.flushConfigQueued(); // seed survives relaunch
			}

			configForced = true;
			log.info("[routecrlhd] Android config applied — safety forced (uiScaling LINEAR, async OFF, tiledLighting OFF, day & night OFF); tunables {}",
				seed ? "SEEDED (first launch: MSAA_4, scale 85, aniso 16, draw 30, shadows 1K, POM/wind/char OFF, normal/lights SOME/shadows kept)"
					: "from persisted 117HD plugin config");
			return; // don't touch the window/plugin this same tick; next tick acts.
		}

		Canvas canvas = client.getCanvas();
		// Re-validate the canvas on the EDT if it is not valid yet.
		boolean valid = (canvas != null) && canvas.isValid();
		// Counted only once the config pass is done. With 40 attempts 1.5 s apart, giving up takes
		// at least 39 × 1.5 = 58.5 s.
		attempts++;
		log.info("[routecrlhd] {} 117HD not yet active (attempt {}/{}): canvas={} valid={} loadIssued={}",
			gs, attempts, MAX_ATTEMPTS, (canvas == null) ? "null" : "present", valid, loadIssued);
		// Validation is queued on the EDT and not awaited, so its effect is seen on a later tick.
		if (canvas != null && !valid) {
			SwingUtilities.invokeLater(() -> {
				try {
					// Validation holds the AWT tree lock, as Container.validate does.
					synchronized (canvas.getTreeLock()) {
						canvas.validate();
					}
					log.info("[routecrlhd] canvas.validate() -> valid={}", canvas.isValid());
				} catch (Throwable t) {
					log.warn("[routecrlhd] canvas.validate() failed", t);
				}
			});
		}

		// Load and start 117HD once.
		if (!loadIssued) {
			String r = MobileUiBridge.loadAndStartPlugin(HD_PLUGIN);
			loadIssued = true;
			log.info("[routecrlhd] loadAndStartPlugin({}) -> {}", HD_PLUGIN, r);
		}

		// Give up finitely.
		if (attempts >= MAX_ATTEMPTS) {
			done = true;
			log.warn("[routecrlhd] giving up after {} attempts — 117HD did not become active", attempts);
		}
	}

	// RLHD v1.5 → 1.6 value renames. Only translates a known old value to its
	// known new name:
	// - tiledLighting: true/false → ON/OFF.
	// - experimentalTiledLightingImageStore: true/false → ON/OFF.
	// - shadowFiltering: SMOOTH/DITHERED → SMOOTH_HIGH/DITHERED_HIGH.
	// Persisted via the direct setConfigNow.
	static void migrateRlhd16Config() {
		// From-values per key are distinct, so at most one rename applies per key. Unknown values
		// are left as they are.
		boolean changed = false;
		changed |= migrateValue("tiledLighting", "true", "ON");
		changed |= migrateValue("tiledLighting", "false", "OFF");
		changed |= migrateValue("experimentalTiledLightingImageStore", "true", "ON");
		changed |= migrateValue("experimentalTiledLightingImageStore", "false", "OFF");
		changed |= migrateValue("shadowFiltering", "SMOOTH", "SMOOTH_HIGH");
		changed |= migrateValue("shadowFiltering", "DITHERED", "DITHERED_HIGH");
		// Flushes the queued config only when something changed. setConfigNow already persisted
		// each rename.
		if (changed) MobileUiBridge.flushConfigQueued();
	}

	/**
	 * Returns false when the stored value differs, including a missing one, or when the write is
	 * refused.
	 */
	private static boolean migrateValue(String key, String from, String to) {
		if (!from.equals(MobileUiBridge.getConfig("hd", key))) return false;
		if (!MobileUiBridge.setConfigNow("hd", key, to)) return false;
		log.info("[routecrlhd] migrated hd.{} {} -> {} (RLHD v1.6)", key, from, to);
		return true;
	}
}
