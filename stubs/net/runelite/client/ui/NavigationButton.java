// Stand-in for the host client's side-bar navigation button.
package net.runelite.client.ui;

import javax.swing.JPanel;

/**
 * A side-bar entry: its tooltip and the panel it opens.
 */
public class NavigationButton
{
	private final String tooltip;
	private final JPanel panel;

	public NavigationButton(String tooltip, JPanel panel)
	{
		this.tooltip = tooltip;
		this.panel = panel;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public JPanel getPanel()
	{
		return panel;
	}
}
