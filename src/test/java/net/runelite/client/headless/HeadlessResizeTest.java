package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import net.runelite.api.GameState;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeadlessResizeTest
{
	@TempDir
	Path dir;

	/** The game stand-in at 765x503, camera zoom 512. */
	static StandInClient client() throws Exception
	{
		Path f = Files.writeString(Path.of(System.getProperty("user.home"), "s.json"), "{\"varcs\":{\"74\":512}}");
		System.setProperty("standin.scenario", f.toString());
		StandInClient c = new StandInClient(null, null, null);
		c.setSize(765, 503);
		return c;
	}

	/** One frame, then whatever it queued on the event thread. */
	static void tick(StandInClient c, GameState state) throws Exception
	{
		HeadlessResize.tick(c, state);
		EventQueue.invokeAndWait(() -> { });
	}

	@Test
	void takesTheSizeOnceLoggedInThenResizesAndZoomsOnRequest() throws Exception
	{
		FreshClasses.run(Resize.class, "user.home=" + dir, "runelite.headless.resize=1280x720");
	}

	static class Resize implements Callable<Object>
	{
		public Object call() throws Exception
		{
			StandInClient c = client();
			HeadlessResize.requestZoom(300);
			// no zoom read yet, so none to answer
			assertEquals(-1, HeadlessResize.cameraZoom());
			tick(c, GameState.LOGIN_SCREEN);
			assertEquals(new Dimension(765, 503), c.getSize());
			assertTrue(HeadlessResize.isPending());

			tick(c, GameState.LOGGED_IN);
			assertEquals(new Dimension(1280, 720), c.getSize());
			assertEquals(new Dimension(1280, 720), c.getPreferredSize());
			assertFalse(HeadlessResize.isPending());
			assertEquals(300, c.getVarcIntValue(74));
			assertEquals(300, HeadlessResize.cameraZoom());

			HeadlessResize.requestZoom(700);
			HeadlessResize.requestZoom(-5);
			HeadlessResize.requestResize(1000, 600);
			assertEquals(700, HeadlessResize.cameraZoom());
			assertEquals(300, c.getVarcIntValue(74));
			assertTrue(HeadlessResize.isPending());
			tick(c, GameState.LOGGED_IN);
			assertEquals(new Dimension(1000, 600), c.getSize());
			assertEquals(700, c.getVarcIntValue(74));
			assertEquals(700, HeadlessResize.cameraZoom());

			// back on the login screen the zoom is unknown again
			tick(c, GameState.LOGIN_SCREEN);
			assertEquals(-1, HeadlessResize.cameraZoom());
			return null;
		}
	}

	@Test
	void malformedSizeWarnsAndLeavesTheClientAlone() throws Exception
	{
		FreshClasses.run(Malformed.class, "user.home=" + dir, "runelite.headless.resize=1280xabc");
	}

	static class Malformed implements Callable<Object>
	{
		public Object call() throws Exception
		{
			List<String> log = FreshClasses.log(HeadlessResize.class.getName());
			StandInClient c = client();
			HeadlessResize.requestZoom(700);
			tick(c, GameState.LOGGED_IN);
			assertTrue(log.contains("[headless-resize] bad runelite.headless.resize '1280xabc' (want WxH)"));
			assertEquals(new Dimension(765, 503), c.getSize());
			assertEquals(512, c.getVarcIntValue(74));
			assertFalse(HeadlessResize.isPending());
			return null;
		}
	}
}
