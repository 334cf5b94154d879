package net.runelite.client.headless;

import net.runelite.client.RuneLite;

/**
 * Kraken Mobile — RuneLite client entry point.
 *
 * <p>Prepares the mobile environment, installs {@link HeadlessModule} as the
 * override module, arms the UI smoke runner and then starts RuneLite.
 */
public class RuneLiteHeadless
{
	public static void main(String[] args) throws Exception
	{
		// Default the session URL to a closed local port so session
		// init fails fast.
		if (System.getProperty("runelite.session.url") == null)
		{
			// Port 1 on loopback.
			System.setProperty("runelite.session.url", "http://127.0.0.1:1");
		}

		KrakenMobile.prepare();

		// Installed before RuneLite.main, the call that starts the client.
		RuneLite.setOverrideModule(new HeadlessModule());

		// Arm the UI smoke runner before the client starts.
		MobileUiSmokeRunner.arm();

		RuneLite.main(args);
	}
}
