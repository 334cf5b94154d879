/*
 * Once the runelite.mobileui.smoke system property is set, arm starts a daemon thread that polls
 * every POLL_MS until the injector yields a Client and that client reaches LOGGED_IN. With the
 * mobile UI enabled, it then marks the overlay viewer open. Next it calls read up to SETTLE_POLLS
 * times, half a second apart, and stops at the first pass in which no enabled bridge is listed as
 * not ready. Only the last pass's answers are logged, in read order, followed by one GREEN or RED
 * verdict. Any other throwable is noted with BridgeFaults and ends the run with a RED verdict.
 */
package net.runelite.client.headless;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.RuneLite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UI smoke run ({@code -Drunelite.mobileui.smoke=true}): once the client is logged in, reads each
 * enabled bridge once, logs each answer under {@code [smoke]} and one verdict line: GREEN when every
 * enabled bridge answered logged in or available.
 */
public final class MobileUiSmokeRunner
{
	private static final Logger log = LoggerFactory.getLogger(MobileUiSmokeRunner.class);

	/**
	 * Boolean.getBoolean reads the system property once, at class load, so setting it later has no
	 * effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("runelite.mobileui.smoke");

	/** Polls for the login this often; the bridges get this many polls after it to fill in. */
	private static final long POLL_MS = 500;
	private static final int SETTLE_POLLS = 20;

	private MobileUiSmokeRunner()
	{
	}

	public static void arm()
	{
		if (!ENABLED)
		{
			return;
		}
		Thread thread = new Thread(MobileUiSmokeRunner::run, "mobileui-smoke");
		thread.setDaemon(true);
		thread.start();
		log.info("[smoke] armed");
	}

	private static void run()
	{
		try
		{
			Client client = null;
			// The sleep comes before each check, so at least one POLL_MS passes. The Client is
			// looked up only once the injector exists, and is then kept for the rest of the loop.
			while (client == null || client.getGameState() != GameState.LOGGED_IN)
			{
				Thread.sleep(POLL_MS);
				if (client == null && RuneLite.getInjector() != null)
				{
					client = RuneLite.getInjector().getInstance(Client.class);
				}
			}
			if (MobileUiBridge.isEnabled())
			{
				// the overlay list is only refreshed while its viewer is open
				OverlayBridge.setUiOpen(true);
			}

			Map<String, String> answers = new LinkedHashMap<>();
			List<String> failed = new ArrayList<>();
			// At worst this is 20 polls of 500 ms, about ten seconds after login, before a RED
			// verdict is logged for bridges that never became ready.
			for (int poll = 0; poll < SETTLE_POLLS; poll++)
			{
				Thread.sleep(POLL_MS);
				// Both collections are cleared on every pass, so the log shows only the latest
				// pass and no failures left over from earlier ones.
				answers.clear();
				failed.clear();
				read(answers, failed);
				if (failed.isEmpty())
				{
					break;
				}
			}
			answers.forEach((name, answer) -> log.info("[smoke] {}: {}", name, answer));
			log.info("[smoke] VERDICT: {} ({} bridges read{})", failed.isEmpty() ? "GREEN" : "RED",
				answers.size(), failed.isEmpty() ? "" : ", not ready: " + String.join(", ", failed));
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag and ends the run; no verdict is logged on this path.
			Thread.currentThread().interrupt();
		}
		catch (Throwable t)
		{
			BridgeFaults.note("MobileUiSmokeRunner.run", t);
			log.info("[smoke] VERDICT: RED ({})", t.toString());
		}
	}

	/** Reads each enabled bridge; the name of each that is not logged in or available goes to failed. */
	static void read(Map<String, String> answers, List<String> failed)
	{
		Predicate<String> loggedIn = json -> flag(json, "loggedIn");
		Predicate<String> available = json -> flag(json, "available");
		boolean mobile = MobileUiBridge.isEnabled();
		check(answers, failed, "huddata", HudDataBridge.isEnabled(), HudDataBridge::getSnapshot, loggedIn);
		check(answers, failed, "menupeek", MenuPeekBridge.isEnabled(), MenuPeekBridge::getSnapshot, loggedIn);
		check(answers, failed, "chrome", MobileChromeBridge.isEnabled(), MobileChromeBridge::getSnapshot, loggedIn);
		check(answers, failed, "overlays", mobile, OverlayBridge::getOverlaysJson, available);
		check(answers, failed, "profiles", mobile, ConfigProfileBridge::getProfilesJson, available);
		check(answers, failed, "repositories", mobile, KrakenRepositories::snapshot, json -> flag(json, "ready"));
		// The diagnostics bridge is read even when the mobile UI is off. It counts as ready when
		// its report text contains " | LOGGED_IN | ".
		check(answers, failed, "diagnostics", true, DiagnosticsBridge::engineReport,
			json -> JsonParser.parseString(json).getAsJsonObject().get("text").getAsString()
				.contains(" | " + GameState.LOGGED_IN + " | "));
		check(answers, failed, "nav", mobile, MobileUiBridge::navJson, json -> json != null && !json.isEmpty());
	}

	private static void check(Map<String, String> answers, List<String> failed, String name, boolean enabled,
		Supplier<String> bridge, Predicate<String> ready)
	{
		if (!enabled)
		{
			return;
		}
		String answer;
		boolean ok;
		try
		{
			answer = bridge.get();
			// A null answer counts as not ready. A predicate that throws on malformed JSON is
			// caught below and recorded as a failed answer.
			ok = answer != null && ready.test(answer);
		}
		catch (RuntimeException e)
		{
			answer = "failed: " + e;
			ok = false;
		}
		answers.put(name, answer);
		if (!ok)
		{
			failed.add(name);
		}
	}

	private static boolean flag(String json, String key)
	{
		JsonObject object = JsonParser.parseString(json).getAsJsonObject();
		return object.has(key) && object.get(key).getAsBoolean();
	}
}
