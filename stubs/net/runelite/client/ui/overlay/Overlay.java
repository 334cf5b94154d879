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
	private OverlayPosition position = OverlayPosition.TOP_LEFT;
	private OverlayPosition preferredPosition;
	private Point preferredLocation;
	private boolean movable = true;
	private boolean snappable = true;
	private boolean resizable;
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

	public OverlayPosition getPosition()
	{
		return position;
	}

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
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

	public boolean isMovable()
	{
		return movable;
	}

	public void setMovable(boolean movable)
	{
		this.movable = movable;
	}

	public boolean isSnappable()
	{
		return snappable;
	}

	public void setSnappable(boolean snappable)
	{
		this.snappable = snappable;
	}

	public boolean isResizable()
	{
		return resizable;
	}

	public void setResizable(boolean resizable)
	{
		this.resizable = resizable;
	}
}
