package net.runelite.client.headless;

import java.awt.Rectangle;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.widgets.Widget;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HUD veneer: carries the shell's visible rows and keep-out rects to the HUD strip and the
 * overlay keep-out, and runs the strip, the layout switch and the data orbs notice each frame.
 */
public final class HudVeneerBridge
{
	private static final Logger log = LoggerFactory.getLogger(HudVeneerBridge.class);

	private static final int CHATBOX = 10747997;
	private static final int WORLD_MAP = 595;

	private static volatile int visibleHeight;
	private static volatile int windowTop;
	private static volatile int windowBottom;
	private static volatile int[] keepOut = new int[0];
	private static volatile boolean mapTap;
	private static volatile Client client;

	/** Whether the HUD-owned overlays were released for this login. */
	private static boolean released;

	private HudVeneerBridge()
	{
	}

	public static boolean isEnabled()
	{
		return Boolean.getBoolean("runelite.hudveneer");
	}

	/** From the shell: the rows shown above its HUD strip, and the band the windows may use. */
	public static void setVisibleRows(int visibleHeight, int windowTop, int windowBottom)
	{
		HudVeneerBridge.windowTop = windowTop;
		HudVeneerBridge.windowBottom = windowBottom;
		HudVeneerBridge.visibleHeight = visibleHeight;
	}

	/** From the shell: rects overlays keep out of, packed as x, y, w, h. */
	public static void setKeepOut(int[] rects)
	{
		keepOut = rects == null ? new int[0] : rects.clone();
	}

	/** Switches the game client layout to {@code label} on a later frame. */
	public static void requestLayout(String label)
	{
		GameLayoutSwitch.request(label);
	}

	/** The world map button was tapped; the notice is repeated on the client thread. */
	public static void mapTapped()
	{
		mapTap = true;
	}

	/** Client thread, once per frame. */
	public static void tick(Client c)
	{
		client = c;
		HudStrip.set(visibleHeight, windowTop, windowBottom);
		GameLayoutSwitch.tick(c);
		DataOrbsNotice.tick(c);
		if (mapTap)
		{
			mapTap = false;
			DataOrbsNotice.mapTapped(c);
		}
		if (c.getGameState() != GameState.LOGGED_IN)
		{
			HudStrip.loggedOut();
			released = false;
		}
		else if (!released)
		{
			released = true;
			int n = OverlayBridge.releaseHudOwned();
			log.debug("[veneer] released {} HUD-owned overlay position(s)", n);
		}
	}

	/** Stamps the strip's chat and map copies into the finished frame. */
	public static void postComposite(Client c, MainBufferProvider buffer)
	{
		HudStrip.composite(c, buffer.getPixels(), buffer.getWidth(), buffer.getHeight(),
			HudStrip.slotX(), HudStrip.chatSlotY(), HudStrip.slotX(), HudStrip.mapSlotY(),
			Interfaces.mounted(c, WORLD_MAP));
	}

	/** The chatbox in shown coordinates, {@code null} when hidden. */
	public static int[] getOverlayChatAvoid()
	{
		Client c = client;
		Widget chat = c == null ? null : c.getWidget(CHATBOX);
		if (chat == null || chat.isHidden())
		{
			return null;
		}
		Rectangle b = chat.getBounds();
		return b == null ? null : HudStrip.toShown(new int[]{b.x, b.y, b.width, b.height});
	}

	/** The keep-out rects the shell set; empty, never {@code null}. */
	public static int[] overlayKeepOut()
	{
		return keepOut;
	}

	/** Pins the windows for the strip before each frame's interface is drawn. */
	public static final class BeforeRenderListener
	{
		private final Client client;

		public BeforeRenderListener(Client client)
		{
			this.client = client;
		}

		@Subscribe
		public void onBeforeRender(BeforeRender event)
		{
			try
			{
				if (client.getGameState() == GameState.LOGGED_IN)
				{
					HudStrip.pin(client, Interfaces.stonesOnPreEoc(client),
						Interfaces.mounted(client, WORLD_MAP));
				}
			}
			catch (RuntimeException ex)
			{
				BridgeFaults.note("HudVeneerBridge.onBeforeRender", ex);
			}
		}
	}
}
