// Stand-in for the host game API's constants: the fixed game size.
package net.runelite.api;

import java.awt.Dimension;

public final class Constants
{
	public static final Dimension GAME_FIXED_SIZE = new Dimension(765, 503);

	private Constants()
	{
	}
}
