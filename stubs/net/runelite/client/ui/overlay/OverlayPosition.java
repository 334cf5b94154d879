// Stand-in for the host client's overlay anchors.
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	/** Placed at its preferred location, else the canvas origin. */
	DETACHED,
	/** Draws itself anywhere on the canvas. */
	DYNAMIC,
	/** Drawn at the mouse. */
	TOOLTIP,
	TOP_LEFT,
	TOP_CENTER,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT,
	CANVAS_TOP_RIGHT
}
