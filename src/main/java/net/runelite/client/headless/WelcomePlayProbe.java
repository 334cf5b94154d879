package net.runelite.client.headless;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dev probe: after a login, checks that the welcome screen's "Click here to play" widget
 * appeared and was gone within {@link #FRAMES} frames. Only observes; logs one verdict.
 */
public final class WelcomePlayProbe
{
	private static final Logger log = LoggerFactory.getLogger(WelcomePlayProbe.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.welcomeplayprobe");

	private static final int CLICK_HERE_TO_PLAY = 24772680;
	static final int FRAMES = 600;

	/** Frames since the login, -1 before it. */
	private static int frames = -1;
	/** Frame the widget was first seen on, -1 until then. */
	private static int seenAt = -1;
	private static boolean done;

	private WelcomePlayProbe()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	public static void tick(Client c, GameState state)
	{
		if (done || (frames < 0 && state != GameState.LOGGED_IN))
		{
			return;
		}
		if (frames < 0)
		{
			log.info("[probe] welcome: logged in, watching the \"Click here to play\" widget");
		}
		frames++;
		Widget play = c.getWidget(CLICK_HERE_TO_PLAY);
		boolean shown = play != null && !play.isHidden();
		if (shown && seenAt < 0)
		{
			seenAt = frames;
		}
		if (seenAt >= 0 && !shown)
		{
			verdict("GREEN", "shown at frame " + seenAt + ", gone at frame " + frames);
		}
		else if (frames >= FRAMES)
		{
			verdict("RED", seenAt < 0 ? "never shown within " + FRAMES + " frames"
				: "still shown " + FRAMES + " frames after the login");
		}
	}

	private static void verdict(String v, String detail)
	{
		done = true;
		log.info("[probe] VERDICT: {} (welcome play: {})", v, detail);
	}
}
