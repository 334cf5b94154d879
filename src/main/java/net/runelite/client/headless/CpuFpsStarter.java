package net.runelite.client.headless;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlocks the CPU renderer's frame rate to the target given by the {@code runelite.cpu.unlockfps} system property,
 * once the player is logged in. Off when the property is absent or not above zero.
 */
public final class CpuFpsStarter
{
	private static final Logger log = LoggerFactory.getLogger(CpuFpsStarter.class);

	/**
	 * Read once at class load, so later changes to the property have no effect.
	 */
	private static final int TARGET = Integer.getInteger("runelite.cpu.unlockfps", 0);

	private static boolean applied;

	private CpuFpsStarter()
	{
	}

	public static boolean isEnabled()
	{
		return TARGET > 0;
	}

	public static void tick(Client client)
	{
		if (TARGET <= 0 || client == null)
		{
			return;
		}

		if (client.isGpu())
		{
			// Only the CPU renderer is unlocked here; apply again once it is back in use.
			applied = false;
			return;
		}

		// applied is reset only while the GPU renderer is in use, so logging out and back in does
		// not apply the target again.
		if (applied || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}

		applied = true;
		client.setUnlockedFps(true);
		client.setUnlockedFpsTarget(TARGET);
		log.info("[cpufps] CPU renderer unlocked to {} fps", TARGET);
	}
}
