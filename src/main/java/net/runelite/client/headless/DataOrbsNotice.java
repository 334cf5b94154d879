package net.runelite.client.headless;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;

/**
 * Tells the player in chat when the data orbs, and with them the world map button, are turned off.
 */
final class DataOrbsNotice
{
	/** The chat line shown to the player. */
	static final String MESSAGE = "Rune Mobile: your orbs and world map button are turned off."
		+ " To get them back, tick Show data orbs in All Settings, Interfaces.";

	/** Game ticks to wait after login before checking the orbs. */
	static final int SETTLE_TICKS = 5;

	// Both fields are reset on the login screen, so the notice is given once per login.
	private static boolean told;
	/**
	 * -1 means the login tick has not been recorded yet.
	 */
	private static int loginTick = -1;

	private DataOrbsNotice()
	{
	}

	/**
	 * Once per login, {@link #SETTLE_TICKS} ticks after logging in, tells the player if the orbs are off.
	 */
	static void tick(Client c)
	{
		try
		{
			var state = c.getGameState();
			if (state == GameState.LOGIN_SCREEN)
			{
				told = false;
				loginTick = -1;

				return;
			}

			if (state != GameState.LOGGED_IN || told)
			{
				return;
			}

			int now = c.getTickCount();
			// The first logged-in tick starts the count. Logging in at tick 100 means the orbs are
			// first checked at tick 105.
			if (loginTick < 0)
			{
				loginTick = now;
			}

			// While the orbs are on, told stays false, so they are checked on every tick. Turning
			// them off later in the same login still gives the notice.
			if (now - loginTick >= SETTLE_TICKS && orbsOff(c))
			{
				told = true;
				tell(c);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("DataOrbsNotice.tick", ex);
		}
	}

	/**
	 * Repeats the notice on every world map tap while the orbs are off; not limited by {@link #told}.
	 */
	static void mapTapped(Client c)
	{
		try
		{
			if (orbsOff(c))
			{
				tell(c);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("DataOrbsNotice.mapTapped", ex);
		}
	}

	private static void tell(Client c)
	{
		c.addChatMessage(ChatMessageType.GAMEMESSAGE, "", MESSAGE, null);
	}

	private static boolean orbsOff(Client c)
	{
		// Off when varbit 4084 is set and interface 160 is not mounted.
		return c.getVarbitValue(4084) != 0
			&& !Interfaces.mounted(c, 160);
	}

	/** Test hook: resets the notice state. */
	static void resetForTest()
	{
		told = false;
		loginTick = -1;
	}
}
