package net.runelite.client.headless;

import com.google.inject.AbstractModule;

import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.HeadlessClientUI;

/**
 * The override module installed by {@link RuneLiteHeadless}: the client's UI is the headless one.
 */
public class HeadlessModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		bind(ClientUI.class).to(HeadlessClientUI.class);
	}
}
