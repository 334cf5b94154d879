// Stand-in for the host client's Swing look and feel.
package net.runelite.client.ui.laf;

import com.formdev.flatlaf.FlatDarkLaf;

public class RuneLiteLAF
{
	/**
	 * Installs the dark FlatLaf look and feel; false when it could not be installed.
	 */
	public static boolean setup()
	{
		return FlatDarkLaf.setup();
	}
}
