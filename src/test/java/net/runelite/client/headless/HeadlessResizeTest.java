/*
 * Checks that HeadlessResize holds the size from runelite.headless.resize (1280x720 here) and any
 * zoom request until the client is logged in, and then applies them on a tick. The local tick()
 * drains the AWT event queue after HeadlessResize.tick, so work queued on the event thread has run
 * before the asserts.
 */
package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.EventQueue;

import net.runelite.api.GameState;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.Test;

class HeadlessResizeTest
{
	static void tick(StandInClient c, GameState state) throws Exception
	{
		HeadlessResize.tick(c, state);
		EventQueue.invokeAndWait(() -> { });
	}

	@Test
	void takesTheSizeOnceLoggedInThenResizesAndZoomsOnRequest() throws Throwable
	{
		FreshClasses.run(getClass(), "resize", "standin.scenario=", "runelite.headless.resize=1280x720");
	}

	static void resize() throws Exception
	{
		StandInClient c = new StandInClient(null, null, null);
		c.setSize(765, 503);
		// A zoom requested while logged out is only queued, so cameraZoom reports -1.
		HeadlessResize.requestZoom(300);
		assertEquals(-1, HeadlessResize.cameraZoom());
		tick(c, GameState.LOGIN_SCREEN);
		assertEquals(new Dimension(765, 503), c.getSize());
		assertTrue(HeadlessResize.isPending());

		tick(c, GameState.LOGGED_IN);
		assertEquals(new Dimension(1280, 720), c.getSize());
		assertFalse(HeadlessResize.isPending());
		// Once applied, the zoom is both written to varc 74 and reported by cameraZoom.
		assertEquals(300, c.getVarcIntValue(74));
		assertEquals(300, HeadlessResize.cameraZoom());

		HeadlessResize.requestZoom(700);
		// The negative request does not replace 700. Requests stay queued and leave the client
		// unchanged until the next tick, which is why varc 74 still reads 300.
		HeadlessResize.requestZoom(-5);
		HeadlessResize.requestResize(1000, 600);
		assertEquals(700, HeadlessResize.cameraZoom());
		assertEquals(300, c.getVarcIntValue(74));
		assertTrue(HeadlessResize.isPending());
		tick(c, GameState.LOGGED_IN);
		assertEquals(new Dimension(1000, 600), c.getSize());
		assertEquals(700, c.getVarcIntValue(74));
		assertEquals(700, HeadlessResize.cameraZoom());

		// Leaving the logged-in state resets the reported zoom to -1.
		tick(c, GameState.LOGIN_SCREEN);
		assertEquals(-1, HeadlessResize.cameraZoom());
	}
}
