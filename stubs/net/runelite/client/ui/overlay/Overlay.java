// Stand-in for the host client's overlay base class.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Something drawn over the game each frame by {@link OverlayRenderer}: at its anchor {@link #getPosition()}, or at
 * the saved {@link #getPreferredPosition()} / {@link #getPreferredLocation()}.
 */
public abstract class Overlay
{
	private OverlayPosition preferredPosition;
	private Point preferredLocation;
	private final Rectangle bounds = new Rectangle();
	Rectangle parentBounds;

	/**
	 * Draws the overlay with its top left corner at the graphics' origin; answers its size, or null for none.
	 */
	public abstract Dimension render(Graphics2D graphics);

	public String getName()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Where it was drawn last.
	 */
	public Rectangle getBounds()
	{
		return bounds;
	}

	/**
	 * The area it was laid out in last.
	 */
	public Rectangle getParentBounds()
	{
		return parentBounds;
	}

	/** The anchor; an overlay that sits elsewhere overrides this. */
	public OverlayPosition getPosition()
	{
		return OverlayPosition.TOP_LEFT;
	}

	public OverlayPosition getPreferredPosition()
	{
		return preferredPosition;
	}

	public void setPreferredPosition(OverlayPosition preferredPosition)
	{
		this.preferredPosition = preferredPosition;
	}

	public Point getPreferredLocation()
	{
		return preferredLocation;
	}

	public void setPreferredLocation(Point preferredLocation)
	{
		this.preferredLocation = preferredLocation;
	}

	/** Overlays can be moved and snapped, not resized, unless they override these. */
	public boolean isMovable()
	{
		return true;
	}

	public boolean isSnappable()
	{
		return true;
	}

	public boolean isResizable()
	{
		return false;
	}
}
