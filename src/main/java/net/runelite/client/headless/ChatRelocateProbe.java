package net.runelite.client.headless;

import java.awt.Rectangle;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dev probe: after a login, checks that with the HUD strip on the chatbox lies below the visible
 * rows and the strip published a copy of it, within {@link #FRAMES} frames. Only observes; logs
 * one verdict.
 */
public final class ChatRelocateProbe
{
	private static final Logger log = LoggerFactory.getLogger(ChatRelocateProbe.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.chatrelocateprobe");

	private static final int CHATBOX = 10747997;
	static final int FRAMES = 600;

	/** Logged-in frames seen, -1 before the login. */
	private static int frames = -1;
	private static boolean done;

	private ChatRelocateProbe()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	public static void tick(Client c, GameState state)
	{
		if (done || state != GameState.LOGGED_IN)
		{
			return;
		}
		frames++;
		boolean on = HudStrip.isOn();
		int rows = HudStrip.shownRows(c.getCanvasHeight());
		Widget chat = c.getWidget(CHATBOX);
		Rectangle b = chat == null || chat.isHidden() ? null : chat.getBounds();
		boolean below = b != null && b.y >= rows;
		HudStrip.Layout l = HudStrip.layout();
		boolean copied = l != null && l.chatDst != null;
		String detail = "strip " + (on ? "on" : "off") + ", visible rows " + rows + ", chatbox "
			+ (b == null ? "hidden" : "at y " + b.y) + ", chat copy " + (copied ? "published" : "none")
			+ ", frame " + frames;
		if (on && below && copied)
		{
			verdict("GREEN", detail);
		}
		else if (frames >= FRAMES)
		{
			verdict("RED", detail);
		}
	}

	private static void verdict(String v, String detail)
	{
		done = true;
		log.info("[probe] VERDICT: {} (chat relocate: {})", v, detail);
	}
}
