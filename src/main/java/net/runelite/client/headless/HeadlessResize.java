package net.runelite.client.headless;

import java.awt.EventQueue;

import net.runelite.api.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resizes the game component to a fixed target size once the client is logged in.
 * The component's minimum and preferred size are set to the target, then the
 * topmost ancestor is sized to the target plus its insets if it is a Frame
 * (otherwise the component itself is sized), all on the EDT. Runtime resize and
 * camera zoom requests are applied from the tick. Driven by
 * -Drunelite.headless.resize=WxH (no-op otherwise).
 */
public final class HeadlessResize
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessResize.class);

	/**
	 * The value must contain a lowercase 'x' between width and height, e.g. "1280x720"; without
	 * one the class stays disabled.
	 */
	private static final String SIZE = System.getProperty("runelite.headless.resize");
	private static final boolean ENABLED = SIZE != null && SIZE.contains("x");

	private static int targetW;
	private static int targetH;
	private static boolean applied;
	// Set on the EDT once the resize runnable has finished. Volatile so the
	// tick thread sees it.
	private static volatile boolean resized;
	// Pending runtime resize request, packed (w << 32 | h); 0 = none. Written by
	// requestResize, consumed on the tick thread by takeRequest.
	private static final java.util.concurrent.atomic.AtomicLong requested =
		new java.util.concurrent.atomic.AtomicLong();
	private static int logFrames;
	// Camera zoom read back from varc 74 while logged in; -1 = unknown.
	private static volatile int zoom = -1;
	// Pending camera zoom request; -1 = none.
	private static final java.util.concurrent.atomic.AtomicInteger requestedZoom =
		new java.util.concurrent.atomic.AtomicInteger(-1);

	/**
	 * A malformed size leaves the unparsed side at 0. Both sides must be positive, so tick and
	 * isPending then do nothing.
	 */
	static
	{
		if (ENABLED)
		{
			int w = 0;
			int h = 0;
			try
			{
				String[] parts = SIZE.split("x", 2);
				w = Integer.parseInt(parts[0].trim());
				h = Integer.parseInt(parts[1].trim());
			}
			catch (RuntimeException ex)
			{
				log.warn("[headless-resize] bad runelite.headless.resize '{}' (want WxH)", SIZE);
			}
			targetW = w;
			targetH = h;
			log.info("[headless-resize] ENABLED target={}x{}", targetW, targetH);
		}
	}

	private HeadlessResize()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** True until the applied resize has finished, or while a resize request is pending. */
	static boolean isPending()
	{
		// resized starts false, so this reports pending from startup until the first resize
		// finishes on the EDT.
		return ENABLED && targetW > 0 && targetH > 0
			&& (!resized || requested.get() != 0L);
	}

	/** Requests a resize at runtime. Safe from any thread; the tick thread applies it. */
	public static void requestResize(int w, int h)
	{
		if (ENABLED && w > 0 && h > 0)
		{
			// Packed as (w << 32) | h; 1280x720 gives 0x00000500_000002D0. h is positive, so no
			// sign bits spill into the width half.
			requested.set(((long) w << 32) | h);
		}
	}

	/** The current camera zoom, or the pending requested zoom once a zoom has been read. */
	public static int cameraZoom()
	{
		int z = zoom;
		int r = requestedZoom.get();
		return z >= 0 && r >= 0 ? r : z;
	}

	/** Requests a camera zoom at runtime; negative values are ignored. Applied on the tick thread. */
	public static void requestZoom(int z)
	{
		if (ENABLED && z >= 0)
		{
			requestedZoom.set(z);
		}
	}

	/** Called each frame. */
	public static void tick(Client client, net.runelite.api.GameState st)
	{
		if (!ENABLED || targetW <= 0 || targetH <= 0)
		{
			return;
		}

		// Runs every tick, even before the first resize and while an earlier one is still in
		// flight on the EDT.
		tickZoom(client, st);

		if (!applied)
		{
			if (st != net.runelite.api.GameState.LOGGED_IN)
			{
				return;
			}
			applied = true;
			takeRequest(); // fold any request that came before the first apply
			resize(client);
			return;
		}

		// Re-apply only on a new runtime request that changes the target size.
		if (resized && requested.get() != 0L)
		{
			// A request made while the EDT runnable is still running waits here until resized is
			// set. A request equal to the current target is consumed with no resize.
			if (takeRequest())
			{
				// Restart the post-resize size logging for the new target.
				logFrames = 0;
				resize(client);
			}
			return;
		}

		// Log the canvas and viewport size for a few frames after a resize.
		if (logFrames < 8)
		{
			logFrames++;
			log.info("[headless-resize] post-resize frame {}: canvas={}x{} viewport={}x{}",
				logFrames,
				client.getCanvas() != null ? client.getCanvas().getWidth() : -1,
				client.getCanvas() != null ? client.getCanvas().getHeight() : -1,
				client.getViewportWidth(), client.getViewportHeight());
		}
	}

	/**
	 * While logged in, consumes a pending zoom request and applies it through
	 * script 42, then reads the zoom back from varc 74. Before login the read-back
	 * zoom is forgotten.
	 */
	private static void tickZoom(Client client, net.runelite.api.GameState st)
	{
		if (st == net.runelite.api.GameState.LOGGED_IN)
		{
			int z = requestedZoom.getAndSet(-1);
			if (z >= 0)
			{
				client.runScript(42, z, z);
				// The log pairs the previous read-back with the value read right after script 42
				// ran.
				log.info("[headless-resize] camera zoom {} -> {}", zoom,
					client.getVarcIntValue(74));
			}
			zoom = client.getVarcIntValue(74);
		}
		else if (st.getState() < net.runelite.api.GameState.LOGGING_IN.getState())
		{
			// States ordered before LOGGING_IN forget the zoom. LOGGING_IN and later states other
			// than LOGGED_IN keep the last value.
			zoom = -1;
		}
	}

	private static boolean takeRequest()
	{
		long r = requested.getAndSet(0);
		int w = (int) (r >>> 32);
		int h = (int) r;
		// A drained 0 means no request. Same-size requests leave the target alone and return
		// false.
		if (r != 0 && (w != targetW || h != targetH))
		{
			targetW = w;
			targetH = h;
			return true;
		}
		return false;
	}

	private static void resize(Client client)
	{
		// not resized until the EDT runnable has finished
		resized = false;
		// Copied into finals because the tick thread may change targetW/targetH before the EDT
		// runs this.
		final int w = targetW;
		final int h = targetH;
		final java.awt.Component comp = (java.awt.Component) client;
		final java.awt.Dimension d = new java.awt.Dimension(w, h);
		EventQueue.invokeLater(() ->
		{
			try
			{
				comp.setMinimumSize(d);
				comp.setPreferredSize(d);
				// Walk up to the root container. Only a Frame root gets its insets added; 765x503
				// with a top inset of 30 and others 0 gives a 765x533 frame.
				java.awt.Container top = comp.getParent();
				while (top != null && top.getParent() != null)
				{
					top = top.getParent();
				}
				if (top instanceof java.awt.Frame)
				{
					java.awt.Insets ins = top.getInsets();
					top.setSize(w + ins.left + ins.right, h + ins.top + ins.bottom);
					// Lays out the children now, so the component size logged next reflects the
					// new frame size.
					top.validate();
					log.info("[headless-resize] requested {}x{}: frame insets {},{},{},{} -> component now {}x{}, canvas {}",
						w, h, ins.top, ins.left, ins.bottom, ins.right,
						comp.getWidth(), comp.getHeight(), client.getCanvas());
				}
				else
				{
					comp.setSize(d);
					log.info("[headless-resize] requested {}x{}: no Frame ancestor, comp set to {}x{}, canvas {}",
						w, h, comp.getWidth(), comp.getHeight(), client.getCanvas());
				}
			}
			catch (RuntimeException ex)
			{
				log.warn("[headless-resize] resize failed", ex);
			}
			finally
			{
				// always mark finished, even after a failure
				resized = true;
			}
		});
	}
}
