/*
 * Tests two probes that log a verdict on what the game shows: one watches the welcome "Click here
 * to play" widget and one checks that the chat is copied below the visible rows. Each scenario
 * runs through FreshClasses with the probe's switch set as a system property. It then drives
 * frames through the same seams the game loop calls, in the loop's order, and compares the
 * captured log lines with the expected verdict.
 */
package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.events.BeforeRender;

import org.junit.jupiter.api.Test;

/** The two probes, fed frames through the seams as the game loop calls them. */
class ProbesTest
{
	/**
	 * Widget the welcome scenario shows and hides by hand, so that the probe sees the play widget
	 * appear and then go.
	 */
	private static final int PLAY = 24772680;

	/** n frames: before render, draw and after compositing. */
	private static void frames(Client c, MainBufferProvider buffer, int n)
	{
		for (int i = 0; i < n; i++)
		{
			// Each frame runs before-render, then draw on a throwaway 1 by 1 image, then
			// post-composite, in that order. This lets a probe count frames and read the
			// composited buffer the way it would in the game.
			new HudVeneerBridge.BeforeRenderListener(c).onBeforeRender(new BeforeRender());
			HeadlessSeams.draw(c, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
			HeadlessSeams.postComposite(c, buffer);
		}
	}

	@Test
	void welcomeProbeIsGreenWhenThePlayWidgetGoesAndRedWhenItNeverShows() throws Throwable
	{
		// Both scenarios run with the same switch: one must end GREEN and the other RED.
		FreshClasses.run(getClass(), "welcomeShownThenGone", "runelite.welcomeplayprobe=true");
		FreshClasses.run(getClass(), "welcomeNeverShown", "runelite.welcomeplayprobe=true");
	}

	static void welcomeShownThenGone() throws Exception
	{
		List<String> log = FreshClasses.log(WelcomePlayProbe.class.getName());
		// the game's welcome widget starts hidden
		Client c = JavaBridgeTest.client("{}", 765, 503);
		JavaBridgeTest.state = GameState.LOGIN_SCREEN;
		// Trace: 3 login-screen frames are not counted, then 2 logged-in frames (0 and 1). The
		// widget shows from frame 2, and after 3 shown frames it is gone at frame 5, which are the
		// numbers in the verdict.
		frames(c, null, 3);
		JavaBridgeTest.state = GameState.LOGGED_IN;
		frames(c, null, 2);
		c.getWidget(PLAY).setHidden(false);
		frames(c, null, 3);
		c.getWidget(PLAY).setHidden(true);
		frames(c, null, 3);
		assertEquals(List.of("[probe] welcome: logged in, watching the \"Click here to play\" widget",
			"[probe] VERDICT: GREEN (welcome play: shown at frame 2, gone at frame 5)"), log);
	}

	static void welcomeNeverShown() throws Exception
	{
		List<String> log = FreshClasses.log(WelcomePlayProbe.class.getName());
		Client c = JavaBridgeTest.client("{}", 765, 503);
		// Five frames past the probe's limit, so the RED verdict at 600 frames has been logged.
		// The verdict is the last of exactly two lines.
		frames(c, null, WelcomePlayProbe.FRAMES + 5);
		assertEquals("[probe] VERDICT: RED (welcome play: never shown within 600 frames)", log.get(log.size() - 1));
		assertEquals(2, log.size());
	}

	@Test
	void chatRelocateProbeIsGreenWithTheChatCopiedBelowTheRowsAndRedWithTheStripOff() throws Throwable
	{
		FreshClasses.run(getClass(), "chatCopied", "runelite.hudveneer=true", "runelite.chatrelocateprobe=true");
		FreshClasses.run(getClass(), "stripOff", "runelite.hudveneer=true", "runelite.chatrelocateprobe=true");
	}

	static void chatCopied() throws Exception
	{
		List<String> log = FreshClasses.log(ChatRelocateProbe.class.getName());
		Client c = HudVeneerBridgeTest.preEoc(720, 900, "");
		HudVeneerBridge.setVisibleRows(480, 0, 480);
		frames(c, HudVeneerBridgeTest.buffer(c), 5);
		// GREEN arrives at frame 2 of the five run, with the visible rows as set and the chat copy
		// published.
		assertEquals(List.of("[probe] VERDICT: GREEN (chat relocate: strip on, visible rows 480, chatbox at y 735, "
			+ "chat copy published, frame 2)"), log);
	}

	static void stripOff() throws Exception
	{
		List<String> log = FreshClasses.log(ChatRelocateProbe.class.getName());
		// too wide for the strip
		Client c = HudVeneerBridgeTest.preEoc(800, 900, "");
		HudVeneerBridge.setVisibleRows(480, 0, 480);
		// The strip stays off at width 800, so the probe waits out its 600 frames and reports the
		// full 900 rows. Only one line is logged even with five frames past the limit.
		frames(c, HudVeneerBridgeTest.buffer(c), ChatRelocateProbe.FRAMES + 5);
		assertEquals(List.of("[probe] VERDICT: RED (chat relocate: strip off, visible rows 900, chatbox at y 735, "
			+ "chat copy none, frame 600)"), log);
	}
}
