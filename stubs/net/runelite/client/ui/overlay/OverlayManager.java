// Stand-in for the host client's overlay registry.
package net.runelite.client.ui.overlay;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;

/**
 * Keeps the overlays plugins add, and their saved location and anchor in config group {@code runelite}
 * (keys {@code <name>_preferredLocation} as "x:y" and {@code <name>_preferredPosition}). The list is guarded by this
 * object's monitor.
 */
@Singleton
public class OverlayManager
{
	private static final String GROUP = "runelite";

	private final ConfigManager configManager;
	private final List<Overlay> overlays = new ArrayList<>();

	@Inject
	public OverlayManager(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	/**
	 * Adds the overlay with its saved location and anchor; false when it is already there.
	 */
	public synchronized boolean add(Overlay overlay)
	{
		if (overlays.contains(overlay))
		{
			return false;
		}
		String location = configManager.getConfiguration(GROUP, overlay.getName() + "_preferredLocation");
		if (location != null)
		{
			String[] xy = location.split(":");
			overlay.setPreferredLocation(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
		}
		String position = configManager.getConfiguration(GROUP, overlay.getName() + "_preferredPosition");
		if (position != null)
		{
			overlay.setPreferredPosition(OverlayPosition.valueOf(position));
		}
		return overlays.add(overlay);
	}

	public synchronized boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	/**
	 * Stores the overlay's preferred location and anchor; an unset one is cleared from the config.
	 */
	public synchronized void saveOverlay(Overlay overlay)
	{
		Point location = overlay.getPreferredLocation();
		OverlayPosition position = overlay.getPreferredPosition();
		configManager.setConfiguration(GROUP, overlay.getName() + "_preferredLocation",
			location == null ? null : location.x + ":" + location.y);
		configManager.setConfiguration(GROUP, overlay.getName() + "_preferredPosition",
			position == null ? null : position.name());
	}

	/**
	 * Clears the overlay's preferred location and anchor, on the overlay and in the config.
	 */
	public synchronized void resetOverlay(Overlay overlay)
	{
		overlay.setPreferredLocation(null);
		overlay.setPreferredPosition(null);
		saveOverlay(overlay);
	}

	synchronized List<Overlay> snapshot()
	{
		return new ArrayList<>(overlays);
	}
}
