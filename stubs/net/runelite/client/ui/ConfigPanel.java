// Stand-in for the host client's own configuration panel.
package net.runelite.client.ui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.runelite.client.config.ConfigManager;

/**
 * Lists the config groups, one row each; rebuilt whenever it is added to a shown window.
 */
public class ConfigPanel extends JPanel
{
	private final ConfigManager configManager;

	public ConfigPanel(ConfigManager configManager)
	{
		super(new GridLayout(0, 1));
		this.configManager = configManager;
		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		rebuild();
	}

	/**
	 * Hands a new panel to the UI as its "Configuration" navigation button; call on the event thread.
	 */
	public static void install(ClientUI ui, ConfigManager configManager)
	{
		ui.addNavigation(new NavigationButton("Configuration", new ConfigPanel(configManager)));
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		rebuild();
	}

	private void rebuild()
	{
		removeAll();
		for (String group : configManager.getGroups())
		{
			add(new JLabel(group));
		}
		revalidate();
	}
}
