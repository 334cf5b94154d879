package net.runelite.client.headless;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EnumSet;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.World;
import net.runelite.api.WorldType;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HeadlessLogin
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessLogin.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.headless.autologin");
	// Manual mode: the user logs in through the UI; only relogs (reconnects and
	// world hops) and an optional launch login are injected.
	private static boolean manual = Boolean.getBoolean("runelite.headless.autologin.manual");
	// Launch-driven login: in manual mode, click Play Now once after plugins have started.
	private static boolean launchLogin = Boolean.getBoolean("runelite.headless.autologin.launch");
	private static volatile boolean pluginsStarted = false; // latched by onPluginsStarted()
	private static int launchDraws = 0;                     // welcome-screen draws seen after plugins started
	// Consecutive manual logins that fell back to the login screen. After
	// MAX_MANUAL_FAILURES in a row the login is reported as given up.
	private static final int MAX_MANUAL_FAILURES = 3;
	private static int manualFailures = 0;
	private static GameState lastManualState = null; // edge detection for the failure count

	private static final int WELCOME_LOGIN_INDEX = Integer.getInteger("runelite.headless.autologin.loginIndex", 10);
	// Draws to wait before the first click, and between retries.
	private static final int WARMUP_DRAWS = Integer.getInteger("runelite.headless.autologin.warmup", 20);
	private static final int COOLDOWN_DRAWS = Integer.getInteger("runelite.headless.autologin.cooldown", 120);
	private static final int MAX_ATTEMPTS = Integer.getInteger("runelite.headless.autologin.maxAttempts", 5);

	// Legacy/existing-user path: Enter on the welcome panel, then fill in the
	// credentials on the login form and submit with Enter. Credentials come from
	// the environment.
	private static boolean legacyEnabled = Boolean.getBoolean("runelite.headless.autologin.legacy");
	private static final String LEGACY_USER = System.getenv("RL_LEGACY_USER");
	private static final String LEGACY_PASS = System.getenv("RL_LEGACY_PASS");

	// Login indexes the legacy path acts on.
	private static final int LEGACY_WELCOME_INDEX = 0;
	private static final int LEGACY_FORM_INDEX = 2;

	// Optional EULA dialog handling: click Accept while on the EULA login index.
	private static final boolean EULA_ENABLED = Boolean.getBoolean("runelite.headless.autologin.eula");
	private static final int EULA_LOGIN_INDEX = Integer.getInteger("runelite.headless.autologin.eula.loginIndex", 12);
	private static final int CLICK_X;
	private static final int CLICK_Y;
	private static final int EULA_X;
	private static final int EULA_Y;
	// Optional world to select before the first login (0 = don't change world).
	private static final int WORLD_ID = Integer.getInteger("runelite.headless.autologin.world", 0);
	private static final String WORLD_ADDRESS = System.getProperty("runelite.headless.autologin.worldAddress");

	private static int[] parsePoint(String prop, int defX, int defY)
	{
		int x = defX, y = defY;
		String p = System.getProperty(prop);
		// A value with no comma is ignored without a warning. The split limit of 2 puts any extra
		// comma into y, so "1,2,3" fails to parse and both coordinates fall back.
		if (p != null && p.contains(","))
		{
			try
			{
				String[] parts = p.split(",", 2);
				x = Integer.parseInt(parts[0].trim());
				y = Integer.parseInt(parts[1].trim());
			}
			catch (NumberFormatException ex)
			{
				log.warn("[headless-login] bad {} '{}', using default {},{}", prop, p, defX, defY);
				// Both are reset because x may have parsed before y failed.
				x = defX;
				y = defY;
			}
		}
		return new int[]{x, y};
	}

	private static int draws = 0;
	private static int eulaAttempts = 0;
	private static int lastEulaDraw = 0;
	// Set once the welcome screen is reached, after which the EULA is no longer watched for.
	private static boolean eulaCleared = false;
	private static int playAttempts = 0;
	private static int lastPlayDraw = 0;
	private static boolean worldSelected = false;
	private static boolean done = false;

	// Legacy-flow pacing, mirroring the Play Now counters above.
	private static int legacyWelcomeAttempts = 0;
	private static int lastLegacyWelcomeDraw = 0;
	private static int legacySubmitAttempts = 0;
	private static int lastLegacySubmitDraw = 0;

	// Connection-loss recovery. After CONNECTION_LOST the client returns to
	// LOGIN_SCREEN; on the "Try again" screen (loginIndex 9) we click it with a
	// cooldown, otherwise the welcome Play Now is retried with backoff.
	private static final int RECONNECT_LOGIN_INDEX = 9;
	private static final int RECONNECT_X = 382;
	private static final int RECONNECT_Y = 277;
	private static final int MAX_RECONNECT = 3;          // full disconnect->retry cycles
	private static final int MAX_TRYAGAIN_ATTEMPTS = 30; // Try again clicks per cycle
	// Play Now attempts while recovering a relog.
	private static final int MAX_RECONNECT_PLAY_ATTEMPTS = 8;
	private static final int MAX_RECONNECT_BACKOFF_SHIFT = 4; // cooldown << min(n-1, 4)
	private static boolean sawConnectionLost = false;
	private static int reconnectAttempts = 0;
	private static int tryAgainAttempts = 0;
	private static int lastTryAgainDraw = 0;
	// Set when retries are exhausted, reported through hasGivenUp().
	private static boolean gaveUp = false;
	// A requested world hop: after logout, log in again into the pending world.
	private static boolean pendingHopActive = false;
	// True between a hop request and the return to LOGIN_SCREEN.
	private static boolean hopAwaitingLogin = false;
	private static int pendingHopWorldId = 0;
	private static String pendingHopWorldAddress = null;
	private static boolean pendingHopMembers = false;
	// Simulated reconnect: isReconnecting() reports true until the deadline passes.
	private static volatile boolean simulateReconnectArmed = false;
	private static volatile long simulateReconnectDeadlineNanos = 0;

	// Post-login "Click here to play" screen handling.
	private static int welcomeAttempts = 0;
	private static int lastWelcomeDraw = 0;
	private static boolean welcomeDone = false;
	// Dismiss retries exhausted; the user has to click through.
	private static boolean welcomeGaveUp = false;
	// Consecutive LOGGED_IN draws.
	private static int loggedInDraws = 0;
	// Scene draws while logged in, reset whenever the client leaves LOGGED_IN.
	private static int sceneDraws = 0;
	private static final int WELCOME_X = Integer.getInteger("runelite.headless.autologin.welcomeX", 382);
	private static final int WELCOME_Y = Integer.getInteger("runelite.headless.autologin.welcomeY", 337);
	// Draws the canvas size must stay unchanged before the welcome click.
	private static final int LAYOUT_SETTLE_DRAWS = 3;
	private static int layoutWidth = -1, layoutHeight = -1, layoutDraws = 0;

	private HeadlessLogin()
	{
	}

	/**
	 * This runs after the field initializers above it, so log and the property constants are
	 * already set when parsePoint runs. The final click fields must each be assigned exactly once
	 * here.
	 */
	static
	{
		// Play Now click point, override via runelite.headless.autologin.point=X,Y.
		int[] play = parsePoint("runelite.headless.autologin.point", 382, 248);
		CLICK_X = play[0];
		CLICK_Y = play[1];

		int[] eula = parsePoint("runelite.headless.autologin.eula.point", 302, 312);
		EULA_X = eula[0];
		EULA_Y = eula[1];

		if (ENABLED)
		{
			log.info("[headless-login] ENABLED playPoint={},{} welcomeLoginIndex={} eula={} eulaPoint={},{} eulaLoginIndex={} maxAttempts={} world={} worldAddress={} legacy={} manual={} launch={}", CLICK_X, CLICK_Y, WELCOME_LOGIN_INDEX, EULA_ENABLED, EULA_X, EULA_Y, EULA_LOGIN_INDEX, MAX_ATTEMPTS, WORLD_ID, WORLD_ADDRESS, legacyEnabled, manual, launchLogin);
			if (legacyEnabled && (LEGACY_USER == null || LEGACY_USER.isEmpty() || LEGACY_PASS == null || LEGACY_PASS.isEmpty()))
			{
				log.warn("[headless-login] legacy mode enabled but RL_LEGACY_USER/RL_LEGACY_PASS env is missing/empty — legacy login will not fire");
			}
		}
	}

	/**
	 * True when the auto-login injector is enabled.
	 */
	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/**
	 * True while a simulated reconnect window is open or a connection loss is
	 * being recovered.
	 */
	static boolean isReconnecting()
	{
		// Subtracting and comparing against zero, rather than comparing the two readings, stays
		// correct across a nanoTime wrap.
		if (simulateReconnectArmed && simulateReconnectDeadlineNanos - System.nanoTime() > 0)
		{
			return true;
		}
		// && binds tighter than ||. The result is true while a drop is unrecovered and cycles
		// remain, or after any re-arm until done is set again.
		return sawConnectionLost && reconnectAttempts < MAX_RECONNECT
			|| (reconnectAttempts > 0 && !done);
	}

	/**
	 * Make {@link #isReconnecting()} report true for 1-10 seconds without a real drop.
	 */
	static void startSimulatedReconnect(int seconds)
	{
		// Clamped to 1..10 seconds, so 0 gives 1 s and 30 gives 10 s.
		int s = Math.max(1, Math.min(10, seconds));
		simulateReconnectDeadlineNanos = System.nanoTime() + (long) s * 1_000_000_000L;
		simulateReconnectArmed = true;
	}

	/**
	 * True once auto-login stopped retrying without reaching the game.
	 */
	static boolean hasGivenUp()
	{
		return gaveUp;
	}

	/** Test hook: reset all state between cases in one JVM. */
	static void resetForTest()
	{
		draws = 0;
		eulaAttempts = 0;
		lastEulaDraw = 0;
		eulaCleared = false;
		playAttempts = 0;
		lastPlayDraw = 0;
		worldSelected = false;
		done = false;
		legacyWelcomeAttempts = 0;
		lastLegacyWelcomeDraw = 0;
		legacySubmitAttempts = 0;
		lastLegacySubmitDraw = 0;
		sawConnectionLost = false;
		reconnectAttempts = 0;
		tryAgainAttempts = 0;
		lastTryAgainDraw = 0;
		gaveUp = false;
		pendingHopActive = false;
		hopAwaitingLogin = false;
		pendingHopWorldId = 0;
		pendingHopWorldAddress = null;
		pendingHopMembers = false;
		welcomeAttempts = 0;
		lastWelcomeDraw = 0;
		welcomeDone = false;
		welcomeGaveUp = false;
		loggedInDraws = 0;
		sceneDraws = 0;
		layoutWidth = -1;
		layoutHeight = -1;
		layoutDraws = 0;
		// Re-read the mode switches from the current system properties.
		legacyEnabled = Boolean.getBoolean("runelite.headless.autologin.legacy");
		manual = Boolean.getBoolean("runelite.headless.autologin.manual");
		launchLogin = Boolean.getBoolean("runelite.headless.autologin.launch");
		pluginsStarted = false;
		launchDraws = 0;
		manualFailures = 0;
		lastManualState = null;
	}

	/** Test hook: flip legacy mode for a case. */
	static void setLegacyEnabledForTest(boolean enabled)
	{
		legacyEnabled = enabled;
	}

	/** Test hook: flip manual mode for a case. */
	static void setManualForTest(boolean enabled)
	{
		manual = enabled;
	}

	/** Test hook: flip launch-driven login for a case. */
	static void setLaunchLoginForTest(boolean enabled)
	{
		launchLogin = enabled;
	}

	/**
	 * Signals that plugins have started, which allows the launch-driven login to fire.
	 */
	public static void onPluginsStarted()
	{
		pluginsStarted = true;
	}

	/**
	 * Arm a world-hop relog: once the client is back on the login screen, select the
	 * given world and log in again.
	 *
	 * @param worldId numeric world id
	 * @param address host to connect to
	 * @param members whether the target world is a members world
	 */
	static void requestWorldHop(int worldId, String address, boolean members)
	{
		if (!ENABLED)
		{
			log.warn("[headless-login] world-hop relog requested (W{}) but autologin is disabled — ignoring", worldId);
			return;
		}
		// reconnectAttempts is left unchanged. The hop flag alone makes the relog click scaled and
		// lets manual mode inject.
		pendingHopActive = true;
		pendingHopWorldId = worldId;
		pendingHopWorldAddress = address;
		pendingHopMembers = members;
		hopAwaitingLogin = true;
		// Re-arm the Play Now path so the relog selects the hop world.
		done = false;
		gaveUp = false;
		worldSelected = false;
		playAttempts = 0;
		lastPlayDraw = 0;
		tryAgainAttempts = 0;
		legacyWelcomeAttempts = 0;
		legacySubmitAttempts = 0;
		// A relog shows the welcome screen again.
		welcomeDone = false;
		welcomeAttempts = 0;
		welcomeGaveUp = false;
		log.info("[headless-login] world-hop relog armed -> W{} ({}) members={}", worldId, address, members);
	}

	/**
	 * Disarm a pending world-hop relog.
	 */
	static void cancelWorldHop()
	{
		if (!pendingHopActive && !hopAwaitingLogin)
		{
			return; // nothing pending
		}
		log.info("[headless-login] world-hop relog cancelled (logout did not complete) — disarming, target was W{}", pendingHopWorldId);
		pendingHopActive = false;
		hopAwaitingLogin = false;
		worldSelected = false;
		// done stays set until something re-arms the login: a new hop request, a reconnect cycle,
		// or a manual return to the login screen.
		done = true;           // stop further Play Now attempts
		gaveUp = false;        // a cancelled hop is not a failure
	}

	/**
	 * Drive the login flow. Throttled via draw counters; called once per drawn frame.
	 */
	public static void tick(Client client, GameState state, int loginIndex)
	{
		if (!ENABLED)
		{
			return;
		}

		// Count consecutive logged-in draws; leaving LOGGED_IN resets both counters.
		if (state == GameState.LOGGED_IN)
		{
			// These counters run before the done check, so they stay current after injection
			// stops. The welcome fallback waits on loggedInDraws.
			loggedInDraws++;
		}
		else
		{
			loggedInDraws = 0;
			sceneDraws = 0;
		}

		// Track a dropped session: CONNECTION_LOST arrives first, then LOGIN_SCREEN.
		if (state == GameState.CONNECTION_LOST)
		{
			// This is recorded before the done check, so a session that already finished still
			// notices the drop and can be re-armed below.
			sawConnectionLost = true;
		}
		// Re-arm the login machinery when a finished (or manual) session drops, up to
		// MAX_RECONNECT cycles.
		if ((done || manual) && sawConnectionLost && state == GameState.LOGIN_SCREEN && reconnectAttempts < MAX_RECONNECT)
		{
			// Clearing sawConnectionLost makes one drop re-arm only once. Each cycle uses up one
			// of MAX_RECONNECT, and only reaching LOGGED_IN resets the count.
			reconnectAttempts++;
			sawConnectionLost = false;
			done = false;
			gaveUp = false;
			playAttempts = 0;
			tryAgainAttempts = 0;
			worldSelected = false;
			legacyWelcomeAttempts = 0;
			legacySubmitAttempts = 0;
			welcomeDone = false;
			welcomeAttempts = 0;
			welcomeGaveUp = false;
			log.info("[headless-login] reconnect: disconnect detected (CONNECTION_LOST) -> re-arming login (cycle {}/{})", reconnectAttempts, MAX_RECONNECT);
		}

		// Manual mode: track the user's own login attempts.
		if (manual)
		{
			noteManualLogin(state, loginIndex);
		}

		if (done)
		{
			return;
		}

		// draws advances only while injecting, so warmup and cooldowns count active draws. It is
		// reset only by resetForTest, which means the warmup delays just the first login.
		draws++;

		if (state != GameState.LOGIN_SCREEN)
		{
			if (state == GameState.LOGGED_IN)
			{
				// A hop is pending but the logout hasn't reached LOGIN_SCREEN yet.
				if (hopAwaitingLogin)
				{
					// This returns before the welcome handling and before done is set, so a hop
					// still logging out does not end the relog.
					return;
				}
				// Dismiss the "Click here to play" screen that follows login.
				if (tryDismissWelcome(client))
				{
					// true means waiting or clicked this draw. done stays false so the next draw
					// checks again.
					return;
				}
				if (welcomeGaveUp)
				{
					if (!done)
					{
						log.warn("[headless-login] gave up auto-dismissing the post-login 'Click here to play' news screen after {} click(s) — tap the play button to enter the world", welcomeAttempts);
						done = true;
						gaveUp = true;
					}
					return;
				}
				welcomeGaveUp = false;
				if (eulaAttempts > 0 || playAttempts > 0 || tryAgainAttempts > 0)
				{
					log.info("[headless-login] state now {} after eula={} play={} tryAgain={} attempt(s) — stopping injection", state, eulaAttempts, playAttempts, tryAgainAttempts);
				}
				// Reached once the welcome screen is dismissed, or after the dismiss attempt
				// threw. In both cases injection stops here.
				done = true;
				sawConnectionLost = false; // recovered
				reconnectAttempts = 0;
				gaveUp = false;
				if (pendingHopActive)
				{
					log.info("[headless-login] world-hop relog complete -> now on W{}", pendingHopWorldId);
					pendingHopActive = false;
				}
			}
			return; // other states are transient; sawConnectionLost is kept
		}

		// A hop's logout has reached the login screen.
		if (hopAwaitingLogin)
		{
			hopAwaitingLogin = false;
			log.info("[headless-login] world-hop: logout reached LOGIN_SCREEN -> reloging into W{}", pendingHopWorldId);
		}

		// Manual mode injects only for relogs or a due launch login.
		if (manual && !isRelogging())
		{
			if (!launchDue(loginIndex))
			{
				return;
			}
		}

		// Let the client's startup settle first (see WARMUP_DRAWS).
		if (draws < WARMUP_DRAWS)
		{
			return;
		}

		Canvas canvas = client.getCanvas();
		if (canvas == null)
		{
			return;
		}
		// Once the welcome screen is reached, stop watching for the EULA dialog.
		if (loginIndex == WELCOME_LOGIN_INDEX)
		{
			// This latch is cleared only by resetForTest, so an EULA index seen later is ignored.
			eulaCleared = true;
		}

		// EULA dialog: click Accept.
		if (EULA_ENABLED && !eulaCleared && loginIndex == EULA_LOGIN_INDEX)
		{
			if (eulaAttempts >= MAX_ATTEMPTS)
			{
				if (!done)
				{
					log.warn("[headless-login] still on the EULA dialog (loginIndex={}) after {} Accept attempt(s) at {},{} — giving up", loginIndex, eulaAttempts, EULA_X, EULA_Y);
					done = true;
					gaveUp = true;
				}
				return;
			}
			if (eulaAttempts > 0 && (draws - lastEulaDraw) < COOLDOWN_DRAWS)
			{
				return;
			}
			eulaAttempts++;
			lastEulaDraw = draws;
			log.info("[headless-login] EULA attempt {}/{}: synthesizing Accept click at {},{} (canvas {}x{} displayable={})", eulaAttempts, MAX_ATTEMPTS, EULA_X, EULA_Y, canvas.getWidth(), canvas.getHeight(), canvas.isDisplayable());
			synthesizeClick(canvas, EULA_X, EULA_Y);
			return;
		}

		// Reconnect recovery: click "Try again".
		if (loginIndex == RECONNECT_LOGIN_INDEX)
		{
			// Checked before the legacy branch, so both flows click through the Try again screen.
			if (tryAgainAttempts >= MAX_TRYAGAIN_ATTEMPTS)
			{
				if (!done)
				{
					log.warn("[headless-login] reconnect: still on 'Try again' (loginIndex={}) after {} attempt(s) — giving up", loginIndex, tryAgainAttempts);
					done = true;
					gaveUp = true;
				}
				return;
			}
			if (tryAgainAttempts > 0 && (draws - lastTryAgainDraw) < COOLDOWN_DRAWS)
			{
				return;
			}
			tryAgainAttempts++;
			lastTryAgainDraw = draws;
			log.info("[headless-login] reconnect: Try Again attempt {}/{}: synthesizing click at {},{} (scaled to canvas {}x{})", tryAgainAttempts, MAX_TRYAGAIN_ATTEMPTS, RECONNECT_X, RECONNECT_Y, canvas.getWidth(), canvas.getHeight());
			synthesizeClickScaled(canvas, RECONNECT_X, RECONNECT_Y);
			return;
		}

		// tick returns after the legacy branch in every case, so in legacy mode Play Now is never
		// clicked.
		if (legacyEnabled)
		{
			tickLegacy(client, canvas, loginIndex);
			return;
		}

		// Only the welcome screen gets a Play Now click.
		if (loginIndex != WELCOME_LOGIN_INDEX)
		{
			return;
		}

		// Relogs get more attempts than a fresh login.
		int maxPlayAttempts = reconnectAttempts > 0 ? MAX_RECONNECT_PLAY_ATTEMPTS : MAX_ATTEMPTS;
		if (playAttempts >= maxPlayAttempts)
		{
			if (!done)
			{
				log.warn("[headless-login] still LOGIN_SCREEN after {} Play Now attempt(s) at {},{} — giving up (wrong coords, the engine rejects synthesized input headless, or on a reconnect the network stayed down or the session lapsed)", playAttempts, CLICK_X, CLICK_Y);
				done = true;
				gaveUp = true;
				pendingHopActive = false; // the hop target was not reached
			}
			return;
		}
		// While reconnecting, back off exponentially between attempts.
		int playCooldown = reconnectAttempts > 0
			? COOLDOWN_DRAWS << Math.min(Math.max(playAttempts - 1, 0), MAX_RECONNECT_BACKOFF_SHIFT)
			: COOLDOWN_DRAWS;
		// On relogs the wait doubles with each attempt already made, capped at a shift of 4. With
		// the default 120-draw cooldown the waits after attempts 1, 2, 3 and 4 are 120, 240, 480
		// and 960 draws, and 1920 after attempt 5 and every later one.
		if (playAttempts > 0 && (draws - lastPlayDraw) < playCooldown)
		{
			return;
		}

		// Select the hop world, or the configured start world, before clicking.
		if (!worldSelected && pendingHopActive)
		{
			selectHopWorld(client);
			// The flag is set even when the change failed, so a failed selection is not retried
			// within this arming.
			worldSelected = true;
		}
		else if (!worldSelected && WORLD_ID > 0 && WORLD_ADDRESS != null)
		{
			selectWorld(client);
			worldSelected = true;
		}

		playAttempts++;
		lastPlayDraw = draws;
		// The launch login fires only once.
		launchLogin = false;
		log.info("[headless-login] Play Now attempt {}/{}: synthesizing click at {},{} (canvas {}x{} displayable={} reconnect={})", playAttempts, maxPlayAttempts, CLICK_X, CLICK_Y, canvas.getWidth(), canvas.getHeight(), canvas.isDisplayable(), reconnectAttempts);
		// Relogs scale the click point to the current canvas size.
		if (reconnectAttempts <= 0 && !pendingHopActive)
		{
			synthesizeClick(canvas, CLICK_X, CLICK_Y);
		}
		else
		{
			synthesizeClickScaled(canvas, CLICK_X, CLICK_Y);
		}
	}

	/**
	 * Launch-driven login is due: enabled, plugins started, on the welcome screen,
	 * and more than WARMUP_DRAWS such checks have passed.
	 */
	private static boolean launchDue(int loginIndex)
	{
		// ++launchDraws runs only when the earlier conditions hold, so only welcome-screen checks
		// made after plugins started are counted. With a warmup of 20, the 21st such check is the
		// first one that is due.
		return launchLogin && pluginsStarted && loginIndex == WELCOME_LOGIN_INDEX && ++launchDraws > WARMUP_DRAWS;
	}

	/**
	 * True while a reconnect or world-hop relog is in progress.
	 */
	private static boolean isRelogging()
	{
		return reconnectAttempts > 0 || pendingHopActive || hopAwaitingLogin;
	}

	/**
	 * Manual mode: reset on a successful login, and count logins that went from
	 * LOGGING_IN back to the login screen. After MAX_MANUAL_FAILURES in a row the
	 * login is marked as given up.
	 */
	private static void noteManualLogin(GameState state, int loginIndex)
	{
		GameState previous = lastManualState;
		// This is stored before any early return, so the next call always sees this draw's state
		// as the previous one.
		lastManualState = state;
		// A login is underway, so the launch login is no longer needed.
		if (state == GameState.LOGGING_IN)
		{
			launchLogin = false;
		}
		if (state == GameState.LOGGED_IN)
		{
			manualFailures = 0;
			sawConnectionLost = false;
			if (done)
			{
				reconnectAttempts = 0;
				// Relog bookkeeping is cleared only once tick has finished (done). A relog still
				// in progress keeps its counters.
				pendingHopActive = false;
				gaveUp = false;
			}
			return;
		}
		if (state != GameState.LOGIN_SCREEN || isRelogging())
		{
			return;
		}
		// Only the LOGGING_IN to LOGIN_SCREEN edge counts, so staying on the login screen adds one
		// failure, not one per draw. Any LOGGED_IN in between resets the streak.
		if (previous == GameState.LOGGING_IN && (loginIndex == WELCOME_LOGIN_INDEX || loginIndex == RECONNECT_LOGIN_INDEX) && ++manualFailures >= MAX_MANUAL_FAILURES)
		{
			log.warn("[headless-login] {} logins in a row failed (loginIndex={}) — surfacing the session card", manualFailures, loginIndex);
			gaveUp = true;
		}
		// Going back to the login screen clears done, so the next manual login gets its welcome
		// screen dismissed again. A given-up login stays done.
		if (done && !gaveUp)
		{
			done = false;
			// Re-arm the welcome screen handling for the next login.
			welcomeDone = false;
			welcomeAttempts = 0;
			welcomeGaveUp = false;
		}
	}

	/**
	 * Drive the legacy/existing-user flow: Enter on the welcome panel, then set the
	 * credentials and press Enter on the login form, each with a cooldown and an
	 * attempt cap.
	 */
	private static void tickLegacy(Client client, Canvas canvas, int loginIndex)
	{
		// Without both variables this does nothing. Combined with the early return in tick, no
		// login input is sent at all.
		if (LEGACY_USER == null || LEGACY_USER.isEmpty() || LEGACY_PASS == null || LEGACY_PASS.isEmpty())
		{
			return;
		}
		if (loginIndex == LEGACY_WELCOME_INDEX)
		{
			if (legacyWelcomeAttempts >= MAX_ATTEMPTS)
			{
				if (!done)
				{
					log.warn("[headless-login] legacy: still on the welcome panel (loginIndex=0) after {} Enter attempt(s) — giving up", legacyWelcomeAttempts);
					done = true;
					gaveUp = true;
				}
				return;
			}
			if (legacyWelcomeAttempts > 0 && (draws - lastLegacyWelcomeDraw) < COOLDOWN_DRAWS)
			{
				return;
			}
			legacyWelcomeAttempts++;
			lastLegacyWelcomeDraw = draws;
			log.info("[headless-login] legacy welcome attempt {}/{}: Enter to open the Existing User form", legacyWelcomeAttempts, MAX_ATTEMPTS);
			synthesizeEnter(canvas);
			return;
		}
		if (loginIndex == LEGACY_FORM_INDEX)
		{
			if (legacySubmitAttempts >= MAX_ATTEMPTS)
			{
				if (!done)
				{
					log.warn("[headless-login] legacy: still on the login form after {} submit attempt(s) — giving up (bad credentials, or the world rejected the login)", legacySubmitAttempts);
					done = true;
					gaveUp = true;
				}
				return;
			}
			if (legacySubmitAttempts > 0 && (draws - lastLegacySubmitDraw) < COOLDOWN_DRAWS)
			{
				return;
			}
			// The world is changed once per arming, before the first submit: the hop world, or the
			// configured start world.
			if (!worldSelected && pendingHopActive)
			{
				selectHopWorld(client);
				worldSelected = true;
			}
			else if (!worldSelected && WORLD_ID > 0 && WORLD_ADDRESS != null)
			{
				selectWorld(client);
				worldSelected = true;
			}
			legacySubmitAttempts++;
			lastLegacySubmitDraw = draws;
			// Set the credentials directly instead of typing them.
			client.setUsername(LEGACY_USER);
			client.setPassword(LEGACY_PASS);
			log.info("[headless-login] legacy submit attempt {}/{}: credentials set, Enter to log in", legacySubmitAttempts, MAX_ATTEMPTS);
			synthesizeEnter(canvas);
			synthesizeEnter(canvas);
		}
	}

	/**
	 * Count a drawn scene; a scene means the welcome screen is gone.
	 */
	static void noteSceneDraw()
	{
		sceneDraws++;
	}

	/**
	 * Click the post-login "Click here to play" button. Returns true while still
	 * working on it (waiting or clicked this draw), false once done or given up.
	 */
	private static boolean tryDismissWelcome(Client client)
	{
		if (welcomeDone)
		{
			return false;
		}
		try
		{
			// A scene has been drawn, so the welcome screen is already gone.
			if (sceneDraws > 0)
			{
				welcomeDone = true;
				return false;
			}
			// Retries exhausted.
			if (welcomeAttempts >= MAX_ATTEMPTS)
			{
				welcomeDone = true;
				welcomeGaveUp = true;
				return false;
			}
			if (welcomeAttempts > 0 && (draws - lastWelcomeDraw) < COOLDOWN_DRAWS)
			{
				// Returning true keeps tick from marking the login done while it waits.
				return true;
			}
			Canvas canvas = client.getCanvas();
			if (canvas == null || !layoutSettled(canvas))
			{
				return true;
			}
			// The scaled fixed-point fallback is used only after COOLDOWN_DRAWS logged-in draws
			// (120 by default) pass with no visible widget.
			Rectangle play = playButtonBounds(client);
			// Give the play widget time to appear before falling back to a fixed point.
			if (play == null && loggedInDraws < COOLDOWN_DRAWS)
			{
				return true;
			}
			welcomeAttempts++;
			lastWelcomeDraw = draws;
			if (play != null)
			{
				// Clicks the widget centre, unscaled. For example, bounds 100,200 at 50x20 give a
				// click at 125,210.
				int x = play.x + play.width / 2;
				int y = play.y + play.height / 2;
				log.info("[headless-login] welcome 'Click here to play': click at {},{} (widget {},{} {}x{}, canvas {}x{}) (attempt {}/{})", x, y, play.x, play.y, play.width, play.height, canvas.getWidth(), canvas.getHeight(), welcomeAttempts, MAX_ATTEMPTS);
				synthesizeClick(canvas, x, y);
			}
			else
			{
				log.info("[headless-login] welcome 'Click here to play': no play widget after {} frames, clicking {},{} scaled to canvas {}x{} (attempt {}/{})", loggedInDraws, WELCOME_X, WELCOME_Y, canvas.getWidth(), canvas.getHeight(), welcomeAttempts, MAX_ATTEMPTS);
				synthesizeClickScaled(canvas, WELCOME_X, WELCOME_Y);
			}
			return true;
		}
		catch (RuntimeException ex)
		{
			// Never let a client-state read break the tick.
			return false;
		}
	}

	/**
	 * True once the canvas size has stayed the same for LAYOUT_SETTLE_DRAWS draws and
	 * no resize is pending.
	 */
	private static boolean layoutSettled(Canvas canvas)
	{
		if (canvas.getWidth() == layoutWidth && canvas.getHeight() == layoutHeight)
		{
			// A size change restarts the count at 0. With LAYOUT_SETTLE_DRAWS at 3, the click
			// therefore needs four draws in a row at the same size.
			layoutDraws++;
		}
		else
		{
			layoutWidth = canvas.getWidth();
			layoutHeight = canvas.getHeight();
			layoutDraws = 0;
			log.info("[headless-login] welcome: canvas {}x{}, waiting for the layout before clicking", layoutWidth, layoutHeight);
		}
		return !HeadlessResize.isPending() && layoutDraws >= LAYOUT_SETTLE_DRAWS;
	}

	/**
	 * Bounds of the visible welcome play button widget, or null.
	 */
	private static Rectangle playButtonBounds(Client client)
	{
		Widget play = client.getWidget(24772680);
		if (play != null && !play.isHidden())
		{
			Rectangle bounds = play.getBounds();
			// A zero-size widget counts as absent, which sends the flow to the wait and then to
			// the fallback.
			return bounds != null && bounds.width > 0 && bounds.height > 0 ? bounds : null;
		}
		return null;
	}

	/**
	 * Change to {@link #WORLD_ID} before clicking Play Now. A failure is logged and
	 * does not abort the login attempt.
	 */
	private static void selectWorld(Client client)
	{
		try
		{
			World world = client.createWorld();
			world.setId(WORLD_ID);
			world.setAddress(WORLD_ADDRESS);
			world.setActivity("-");
			world.setPlayerCount(-1);
			world.setTypes(EnumSet.noneOf(WorldType.class));
			client.changeWorld(world);
			log.info("[headless-login] changeWorld -> {} ({})", WORLD_ID, WORLD_ADDRESS);
		}
		catch (RuntimeException ex)
		{
			log.warn("[headless-login] changeWorld to {} ({}) failed", WORLD_ID, WORLD_ADDRESS, ex);
		}
	}

	/**
	 * Change to the pending hop world before clicking Play Now. A failure is logged
	 * and does not abort the login attempt.
	 */
	private static void selectHopWorld(Client client)
	{
		try
		{
			World world = client.createWorld();
			world.setId(pendingHopWorldId);
			world.setAddress(pendingHopWorldAddress);
			world.setActivity("-");
			world.setPlayerCount(-1);
			world.setTypes(pendingHopMembers ? EnumSet.of(WorldType.MEMBERS)
				: EnumSet.noneOf(WorldType.class));
			client.changeWorld(world);
			log.info("[headless-login] world-hop changeWorld -> {} ({}) members={}", pendingHopWorldId, pendingHopWorldAddress, pendingHopMembers);
		}
		catch (RuntimeException ex)
		{
			log.warn("[headless-login] world-hop changeWorld to {} ({}) failed", pendingHopWorldId, pendingHopWorldAddress, ex);
		}
	}

	/**
	 * Focus the canvas, then send an Enter press/typed/release sequence to it.
	 */
	private static void synthesizeEnter(Canvas canvas)
	{
		EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
		long t = System.currentTimeMillis();
		q.postEvent(new FocusEvent(canvas, FocusEvent.FOCUS_GAINED, false, null));
		JavaBridge.dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.VK_ENTER, '\n'));
		JavaBridge.dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_TYPED, t + 1, 0, KeyEvent.VK_UNDEFINED, '\n'));
		JavaBridge.dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_RELEASED, t + 2, 0, KeyEvent.VK_ENTER, '\n'));
	}

	/**
	 * Scale a point given in 765x503 coordinates to the live canvas size and click it.
	 */
	private static void synthesizeClickScaled(Canvas canvas, int x, int y)
	{
		int cw = canvas.getWidth(), ch = canvas.getHeight();
		// Points are given in the 765x503 base layout and multiplied as long so x * width cannot
		// overflow. For example, 382,248 on a 1530x1006 canvas becomes 764,496. A zero or negative
		// canvas size leaves the point unscaled.
		int sx = cw > 0 ? (int) ((long) x * cw / 765L) : x;
		int sy = ch > 0 ? (int) ((long) y * ch / 503L) : y;
		synthesizeClick(canvas, sx, sy);
	}

	/**
	 * Post a full left-click at (x, y) in canvas coordinates: focus, enter, move,
	 * press, release and click events.
	 */
	private static void synthesizeClick(Canvas canvas, int x, int y)
	{
		EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
		long t = System.currentTimeMillis();
		// These events are posted, not delivered immediately. The queue handles them in order, and
		// the rising timestamps, with BUTTON1_DOWN_MASK only on the press, form an ordinary press,
		// release and click.
		q.postEvent(new FocusEvent(canvas, FocusEvent.FOCUS_GAINED, false, null));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_ENTERED, t, 0, x, y, 0, false));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t + 1, 0, x, y, 0, false));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t + 2, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t + 3, 0, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, t + 4, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}
}
