/*
 * Checks OverlayBridge across two program starts that share one temporary home directory. The
 * first phase lists a plugin overlay, moves it, rejects a bad position and a HUD-owned overlay,
 * snaps the overlay to the bottom right, and saves the settings. The second phase starts again,
 * finds the saved position, and resets it. Both phases run through FreshClasses.run with the same
 * properties, and awaitListed waits until getOverlaysJson equals exactly the expected JSON.
 */
package net.runelite.client.headless;

import static net.runelite.client.headless.FreshClasses.await;
import static net.runelite.client.headless.FreshClasses.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.nio.file.Path;
import java.util.List;

import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayBridgeTest
{
	/**
	 * The same directory is user.home for both phases, which is how the saved position reaches the
	 * second one.
	 */
	@TempDir
	Path dir;

	/** A plugin's 100 x 40 overlay at the top left. */
	public static class Marker extends Overlay
	{
		@Override
		public Dimension render(Graphics2D graphics)
		{
			return new Dimension(100, 40);
		}
	}

	/** An overlay the HUD veneer places itself. */
	public static class Minimap extends Marker
	{
		@Override
		public String getName()
		{
			return "RESIZABLE_MINIMAP_WIDGET";
		}
	}

	/**
	 * Expected JSON for the single listed overlay; the x,y pair and the position are filled in per
	 * check, while width and height are the 100 x 40 that render returns.
	 */
	private static final String MARKER = "{'name':'Marker','bounds':[%s,100,40],'position':'%s',"
		+ "'movable':true,'snappable':true,'resizable':false,'dynamic':false}";

	@Test
	void overlaysAreListedMovedSnappedKeptAcrossARestartAndReset() throws Throwable
	{
		FreshClasses.run(getClass(), "moveAndSnap", "user.home=" + dir, FreshClasses.SAMPLE, "runelite.mobileui=true");
		FreshClasses.run(getClass(), "restartAndReset", "user.home=" + dir, FreshClasses.SAMPLE, "runelite.mobileui=true");
	}

	/** Starts the program with the overlays added as a plugin adds them, the viewer open. */
	private static void start(Overlay... overlays) throws Exception
	{
		FreshClasses.start();
		OverlayManager manager = RuneLite.getInjector().getInstance(OverlayManager.class);
		for (Overlay o : overlays)
		{
			manager.add(o);
		}
		OverlayBridge.setUiOpen(true);
	}

	private static void awaitListed(String bounds, String position) throws InterruptedException
	{
		String want = q("{'available':true,'overlays':[" + String.format(MARKER, bounds, position) + "]}");
		await(() -> OverlayBridge.getOverlaysJson().equals(want), 5000);
	}

	static void moveAndSnap() throws Exception
	{
		// Before start the bridge answers unavailable.
		assertEquals(q("{'ok':false,'name':'Marker','error':'unavailable'}"), OverlayBridge.resetOverlay("Marker"));
		start(new Marker(), new Minimap());
		// Minimap is left out of the listing; only Marker appears, at its default location of 4,4.
		awaitListed("4,4", "TOP_LEFT");
		assertEquals(q("{'ok':true,'name':'Marker'}"), OverlayBridge.setOverlayPreferredLocation("Marker", 300, 200));
		awaitListed("300,200", "TOP_LEFT");

		assertEquals(q("{'ok':false,'name':'Marker','error':'bad-position'}"),
			OverlayBridge.setOverlayPreferredPosition("Marker", "sideways"));
		assertEquals(q("{'ok':false,'name':'RESIZABLE_MINIMAP_WIDGET','error':'hud-owned'}"),
			OverlayBridge.setOverlayPreferredLocation("RESIZABLE_MINIMAP_WIDGET", 0, 0));
		// the 765 x 503 canvas: its bottom right corner, 4 px in
		assertEquals(q("{'ok':true,'name':'Marker'}"), OverlayBridge.setOverlayPreferredPosition("Marker", " bottom_right "));
		// 765 - 100 - 4 = 661 and 503 - 40 - 4 = 459.
		awaitListed("661,459", "BOTTOM_RIGHT");

		// Six points on a 900 x 600 area map to the positions listed in the same order; the last
		// call has a width of 0, and it gives TOP_LEFT.
		assertEquals(List.of("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT", "TOP_LEFT"),
			List.of(OverlayBridge.snapPositionForPoint(299, 299, 900, 600),
				OverlayBridge.snapPositionForPoint(450, 100, 900, 600),
				OverlayBridge.snapPositionForPoint(600, 0, 900, 600),
				OverlayBridge.snapPositionForPoint(450, 300, 900, 600),
				OverlayBridge.snapPositionForPoint(600, 599, 900, 600),
				OverlayBridge.snapPositionForPoint(600, 599, 0, 600)));
		// saved as the program saves its settings when it exits
		RuneLite.getInjector().getInstance(ConfigManager.class).sendConfig();
	}

	static void restartAndReset() throws Exception
	{
		start(new Marker());
		// The position saved by the first phase is what this start lists.
		awaitListed("661,459", "BOTTOM_RIGHT");
		assertEquals(q("{'ok':true,'name':'Marker'}"), OverlayBridge.resetOverlay("Marker"));
		awaitListed("4,4", "TOP_LEFT");
		// After the reset, the saved preferred position is removed from the "runelite" group
		// rather than only moved back.
		assertNull(RuneLite.getInjector().getInstance(ConfigManager.class).getConfiguration("runelite", "Marker_preferredPosition"));
	}
}
