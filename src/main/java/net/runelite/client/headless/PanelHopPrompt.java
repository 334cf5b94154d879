package net.runelite.client.headless;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

/**
 * Detects the chatbox prompt that offers to switch worlds.
 */
final class PanelHopPrompt {
	/** Text the prompt contains. */
	private static final String WORDING = "switch to World";

	/** Whether the prompt was on screen when this was last asked, so each prompt is reported once. */
	private boolean up;

	/** True only on the first call that sees the prompt after it was not shown. */
	boolean justOpened(Client c) {
		Widget text = c.getWidget(12648450);
		// A missing, hidden or textless widget counts as no prompt.
		boolean now = text != null && !text.isHidden() && text.getText() != null
			&& text.getText().contains(WORDING);

		boolean opened = now && !up;
		// Stored on every call, so a prompt that closes and reopens is reported again.
		up = now;
		return opened;
	}
}
