/*
 * Drives a scripted game loop with the HUD data, menu peek and mobile chrome bridges switched on,
 * and checks the JSON snapshots each publishes as the game logs in, opens a menu and loses its
 * connection. After that loop is stopped, it calls the login and chrome tick methods directly.
 * This checks the login-screen flags after repeated failed manual logins and after a fatal error.
 */
package net.runelite.client.headless;

import static net.runelite.client.headless.FreshClasses.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.runelite.api.GameState;
import net.runelite.standin.StandInClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SnapshotBridgesTest
{
	/**
	 * Opening of the logged-out chrome snapshot, left without its closing brace so each check
	 * appends the flags it expects and the brace.
	 */
	private static final String LOGGED_OUT = "{'enabled':true,'loggedIn':false";

	@TempDir
	Path dir;

	/**
	 * Turns every double quote into a single quote so the expected JSON can be written in Java
	 * strings without escaping.
	 */
	static String sq(String json)
	{
		return json.replace('"', '\'');
	}

	@Test
	void snapshotsFollowTheGameAndTheLoginForms() throws Throwable
	{
		FreshClasses.run(getClass(), "snapshots", "user.home=" + dir, "runelite.huddata=true", "runelite.menupeek=true",
			"runelite.mobilechrome=true", HeadlessLoginTest.ON);
	}

	static void snapshots() throws Exception
	{
		List<String> hudLog = FreshClasses.log(HudDataBridge.class.getName());
		// The scripted state feeds every snapshot below. Its connectionLost event 4000 ms after
		// login later brings the reconnecting snapshot.
		StandInClient c = HeadlessLoginTest.loop("{'resized':true,'varbits':{'4607':1},"
			+ "'varps':{'173':1,'300':1000},'varcs':{'171':3},'runEnergy':7543,'cameraYaw':1024,"
			+ "'skills':{'HITPOINTS':{'boosted':87,'real':99},'PRAYER':{'boosted':43,'real':70}},"
			+ "'localPlayer':{'x':3222,'y':3218},'players':[{'x':3225,'y':3220}],"
			+ "'npcs':[{'combatLevel':2,'x':3219,'y':3215,'interacting':'local'},{'x':3300,'y':3218}],"
			+ "'messages':[{'value':'Welcome to Old School RuneScape'}],'menuEntries':[{'option':'Cancel',"
			+ "'type':'CC_OP'},{'option':'Attack','target':'<col=ffff00>Goblin</col>','type':'CC_OP',"
			+ "'identifier':1}],'widgets':[{'id':10747997,'yMode':2,'width':519,'height':142}],"
			+ "'events':[{'type':'connectionLost','afterLoginMs':4000}]}", new ArrayList<>(),
			() -> sq(MobileChromeBridge.getSnapshot()).equals(LOGGED_OUT + ",'loginScreen':true}"));
		try
		{
			await(() -> hudLog.size() > 0, 8000);
			// Worked values: runEnergy 7543 shows as energy 75 and cameraYaw 1024 as mapAngle 128.
			// hp and prayer are the boosted and real skill levels.
			assertEquals(List.of("[huddata] HUDDATA_READ chatN=1 welcomeMsg=1 hp=87 hpMax=99 pray=43 prayMax=70 energy=75 "
				+ "spec=100 run=1 specEnabled=0 plane=0 px=3222 py=3218 mapAngle=128 players=1 npcs=2 dots=2 live=0"), hudLog);
			// Dots are offsets from the local player at (3222, 3218). The player at (3225, 3220)
			// gives 3, 2 and the NPC at (3219, 3215) gives -3, -3. The NPC at x 3300 gives none,
			// so there are two dots for three actors.
			assertTrue(sq(HudDataBridge.getSnapshot()).contains("'dots':[[2,3,2],[1,-3,-3]]},'chat':[{'type':'GAMEMESSAGE'"));

			String chrome = sq(MobileChromeBridge.getSnapshot());
			assertTrue(chrome.startsWith("{'enabled':true,'loggedIn':true,'rootKind':'PRE_EOC','topLevelId':-1,"
				+ "'resized':true,'activeTab':3,'inCombat':true,'viewport':[0,0,765,503],"), chrome);
			// The 519 by 142 chat widget sits at the bottom of the 503-high canvas: 503 - 142 =
			// 361.
			assertTrue(chrome.contains(",'chat':[0,361,519,142],"), chrome);

			// The publish sequence shows whether a new menu snapshot went out. It must stay put
			// for 200 ms while nothing changes, then rise by exactly one after the right-click
			// opens the menu.
			long seq = MenuPeekBridge.getPublishSeq();
			assertTrue(sq(MenuPeekBridge.getSnapshot()).contains("'count':2,'entries':[{'opt':'Attack','tgt':'Goblin'"));
			Thread.sleep(200);
			assertEquals(seq, MenuPeekBridge.getPublishSeq());
			EventQueue.invokeAndWait(() -> c.getCanvas().dispatchEvent(new MouseEvent(c.getCanvas(),
				MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 300, 200, 1, true, MouseEvent.BUTTON3)));
			await(() -> sq(MenuPeekBridge.getSnapshot()).contains("'menuOpen':true"), 2000);
			Thread.sleep(100);
			assertEquals(seq + 1, MenuPeekBridge.getPublishSeq());
			// The menu is centred on the click's x: 300 minus half of the 225 width in whole
			// pixels (112) gives 188. The y is the click's 200.
			assertTrue(sq(MenuPeekBridge.getSnapshot()).contains("'menuX':188,'menuY':200,'menuW':225,'menuH':49,"));

			await(() -> sq(MobileChromeBridge.getSnapshot()).equals(LOGGED_OUT + ",'reconnecting':true}"), 8000);
			// The HUD data was read and logged only once over the whole run.
			assertEquals(1, hudLog.size());
		}
		finally
		{
			// Stops and joins the game thread before the login and chrome classes are ticked by
			// hand below.
			HeadlessLoginTest.game.interrupt();
			HeadlessLoginTest.game.join();
		}

		// the user's own logins, failing three times in a row
		HeadlessLogin.resetForTest();
		HeadlessLogin.setManualForTest(true);
		for (int i = 0; i < 3; i++)
		{
			HeadlessLogin.tick(c, GameState.LOGGING_IN, 10);
			HeadlessLogin.tick(c, GameState.LOGIN_SCREEN, 10);
		}
		MobileChromeBridge.tick(c);
		assertEquals(LOGGED_OUT + ",'loginScreen':true,'sessionExpired':true}", sq(MobileChromeBridge.getSnapshot()));
		// The fatal code is the message with its space and "!" each turned into "_".
		MobileChromeBridge.noteFatalError("net error!");
		MobileChromeBridge.tick(c);
		assertEquals(LOGGED_OUT + ",'fatalError':true,'fatalCode':'net_error_'}", sq(MobileChromeBridge.getSnapshot()));
	}
}
