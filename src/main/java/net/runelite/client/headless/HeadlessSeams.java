package net.runelite.client.headless;

import java.awt.Graphics;

import net.runelite.api.Client;
import net.runelite.api.MainBufferProvider;

/**
 * Per-frame hooks called from the client's draw, post-composite and scene-draw
 * paths. Each enabled step runs in its own guard, so a failure is noted through
 * {@link BridgeFaults#note} and does not stop the remaining steps. The order of
 * the steps is kept as is.
 */
public final class HeadlessSeams
{
	private HeadlessSeams()
	{
	}

	/** Run one step in its own throwable boundary; a failure is noted, not rethrown. */
	private static void guard(String site, Runnable body)
	{
		// Catches Throwable rather than only RuntimeException, so Errors from a step are noted too
		// and the remaining steps still run.
		try
		{
			body.run();
		}
		catch (Throwable t)
		{
			try
			{
				BridgeFaults.note(site, t);
			}
			catch (Throwable ignored)
			{
				// a failure while noting is ignored so the frame goes on
			}
		}
	}

	/** Hooks run on each draw. */
	public static void draw(Client client, Graphics graphics)
	{
		// onDraw runs whether or not capture is enabled. Both calls share one guard, so if onDraw
		// throws, observe is skipped for this frame.
		guard("seam.HeadlessCapture.onDraw", () ->
		{
			HeadlessCapture.onDraw(graphics);
			if (HeadlessCapture.isEnabled())
			{
				HeadlessCapture.observe(client.getGameState(), client.getLoginIndex(),
					client.getLauncherDisplayName());
			}
		});

		// register with the client, and hold the scene while neither logged in nor loading
		if (JavaBridge.isEnabled())
		{
			guard("seam.JavaBridge.register", () ->
			{
				// register and the scene hold share one guard, so a register that throws leaves
				// the hold unarmed for this frame.
				JavaBridge.register(client);
				net.runelite.api.GameState gs = client.getGameState();
				if (gs != net.runelite.api.GameState.LOGGED_IN
					&& gs != net.runelite.api.GameState.LOADING)
				{
					JavaBridge.armSceneHold();
				}
			});
		}

		if (MobileUiBridge.isEnabled())
		{
			guard("seam.MobileUiBridge.tick", () -> MobileUiBridge.tick(client));
		}
		if (net.runelite.client.headless.HeadlessLogin.isEnabled())
			guard("seam.HeadlessLogin.tick", () -> net.runelite.client.headless.HeadlessLogin.tick(client, client.getGameState(), client.getLoginIndex()));
		// only when the headless login is off
		if (net.runelite.client.headless.WelcomePlayProbe.isEnabled()
			&& !net.runelite.client.headless.HeadlessLogin.isEnabled())
			guard("seam.WelcomePlayProbe.tick", () -> net.runelite.client.headless.WelcomePlayProbe.tick(client, client.getGameState()));
		if (net.runelite.client.headless.HeadlessResize.isEnabled())
			guard("seam.HeadlessResize.tick", () -> net.runelite.client.headless.HeadlessResize.tick(client, client.getGameState()));
		// RouteCGpuStarter and RLHDStarter tick here and again after compositing. The ".post" site
		// names keep their faults apart.
		if (net.runelite.client.headless.RouteCGpuStarter.isEnabled())
			guard("seam.RouteCGpuStarter.tick", () -> net.runelite.client.headless.RouteCGpuStarter.tick(client));
		if (net.runelite.client.headless.RLHDStarter.isEnabled())
			guard("seam.RLHDStarter.tick", () -> net.runelite.client.headless.RLHDStarter.tick(client));
		if (net.runelite.client.headless.MobileChromeBridge.isEnabled())
			guard("seam.MobileChromeBridge.tick", () -> net.runelite.client.headless.MobileChromeBridge.tick(client));
		// refresh the HUD data snapshot
		if (net.runelite.client.headless.HudDataBridge.isEnabled())
			guard("seam.HudDataBridge.tick", () -> net.runelite.client.headless.HudDataBridge.tick(client));
		if (net.runelite.client.headless.HudVeneerBridge.isEnabled())
			guard("seam.HudVeneerBridge.tick", () -> net.runelite.client.headless.HudVeneerBridge.tick(client));
		if (net.runelite.client.headless.ChatRelocateProbe.isEnabled())
			guard("seam.ChatRelocateProbe.tick", () -> net.runelite.client.headless.ChatRelocateProbe.tick(client, client.getGameState()));
		if (net.runelite.client.headless.MenuPeekBridge.isEnabled())
			guard("seam.MenuPeekBridge.tick", () -> net.runelite.client.headless.MenuPeekBridge.tick(client));
		// tapTick runs last, after every other per-frame tick.
		if (net.runelite.client.headless.JavaBridge.isEnabled())
			guard("seam.JavaBridge.tapTick", () -> net.runelite.client.headless.JavaBridge.tapTick(client));
	}

	/** Hooks run after the frame is composited. */
	public static void postComposite(Client client, MainBufferProvider mainBufferProvider)
	{
		if (net.runelite.client.headless.RouteCGpuStarter.isEnabled())
			guard("seam.RouteCGpuStarter.tick.post", () -> net.runelite.client.headless.RouteCGpuStarter.tick(client));
		if (net.runelite.client.headless.RLHDStarter.isEnabled())
			guard("seam.RLHDStarter.tick.post", () -> net.runelite.client.headless.RLHDStarter.tick(client));
		if (net.runelite.client.headless.CpuFpsStarter.isEnabled())
			guard("seam.CpuFpsStarter.tick", () -> net.runelite.client.headless.CpuFpsStarter.tick(client));
		if (net.runelite.client.headless.RendererPanelStarter.isEnabled())
			guard("seam.RendererPanelStarter.tick", () -> net.runelite.client.headless.RendererPanelStarter.tick(client));
		// draw the selection before the capture
		if (net.runelite.client.headless.JavaBridge.isEnabled())
			guard("seam.JavaBridge.drawSelection", () -> net.runelite.client.headless.JavaBridge.drawSelection(client));
		if (net.runelite.client.headless.HudVeneerBridge.isEnabled())
			guard("seam.HudVeneerBridge.postComposite", () -> net.runelite.client.headless.HudVeneerBridge.postComposite(client, mainBufferProvider));
		// capture and snapshot the main buffer only on the non-GPU path
		if (!client.isGpu())
		{
			guard("seam.HeadlessCapture.capture", () -> HeadlessCapture.capture(mainBufferProvider));
		}
		// The snapshot follows the capture and reads the same non-GPU main buffer, after
		// drawSelection and HudVeneerBridge.postComposite have run.
		if (net.runelite.client.headless.JavaBridge.isEnabled() && !client.isGpu())
			guard("seam.JavaBridge.snapshot", () -> net.runelite.client.headless.JavaBridge.snapshot(mainBufferProvider));
	}

	/** Hooks run when the scene is drawn. */
	public static void drawScene(Client client)
	{
		if (net.runelite.client.headless.JavaBridge.isEnabled())
			guard("seam.JavaBridge.noteSceneDraw", net.runelite.client.headless.JavaBridge::noteSceneDraw);
		if (net.runelite.client.headless.HeadlessLogin.isEnabled())
			guard("seam.HeadlessLogin.noteSceneDraw", net.runelite.client.headless.HeadlessLogin::noteSceneDraw);
	}
}
