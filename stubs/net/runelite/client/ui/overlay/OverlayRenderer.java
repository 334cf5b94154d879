// Stand-in for the host client's overlay pass.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.client.headless.OverlayKeepOut;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the {@link OverlayManager}'s overlays once a frame: each at its saved location, else stacked at its anchor
 * on the canvas, moved by the frame's {@link OverlayKeepOut} before it is drawn.
 */
@Singleton
public class OverlayRenderer
{
	private static final Logger log = LoggerFactory.getLogger(OverlayRenderer.class);
	// Space kept from the canvas edges, and between overlays stacked at one anchor.
	private static final int PADDING = 4;
	private static final int GAP = 2;

	private final Client client;
	private final OverlayManager overlayManager;
	private final Set<String> failed = new HashSet<>();

	@Inject
	public OverlayRenderer(Client client, OverlayManager overlayManager)
	{
		this.client = client;
		this.overlayManager = overlayManager;
	}

	/**
	 * Draws the overlays in one pass, in the order the manager holds them, with no layers,
	 * priorities or dragging. RuneLite draws its overlays layer by layer, ordered by priority, and
	 * lets the user drag them.
	 */
	public void render(Graphics2D graphics)
	{
		List<Overlay> overlays = overlayManager.snapshot();
		if (overlays.isEmpty())
		{
			return;
		}
		Rectangle area = new Rectangle(0, 0, client.getCanvasWidth(), client.getCanvasHeight());
		OverlayKeepOut keepOut = OverlayKeepOut.current(client);
		// height already stacked at each anchor this pass
		Map<OverlayPosition, Integer> stacked = new EnumMap<>(OverlayPosition.class);
		for (Overlay overlay : overlays)
		{
			OverlayPosition position = overlay.getPreferredPosition() != null ? overlay.getPreferredPosition() : overlay.getPosition();
			OverlayPosition stack = position == OverlayPosition.CANVAS_TOP_RIGHT ? OverlayPosition.TOP_RIGHT : position;
			Point location = locate(overlay, position, area, stacked.getOrDefault(stack, 0));
			overlay.parentBounds = area;
			if (keepOut != null)
			{
				keepOut.place(overlay, position, location);
			}

			Dimension size = null;
			Graphics2D g = (Graphics2D) graphics.create();
			try
			{
				g.translate(location.x, location.y);
				size = overlay.render(g);
			}
			catch (RuntimeException ex)
			{
				if (failed.add(overlay.getName()))
				{
					log.warn("Overlay {} failed to render", overlay.getName(), ex);
				}
			}
			finally
			{
				g.dispose();
			}
			int w = size == null ? 0 : size.width;
			int h = size == null ? 0 : size.height;
			overlay.getBounds().setBounds(location.x, location.y, w, h);
			if (h > 0 && overlay.getPreferredLocation() == null)
			{
				stacked.merge(stack, h + GAP, Integer::sum);
			}
		}
	}

	private Point locate(Overlay overlay, OverlayPosition position, Rectangle area, int stacked)
	{
		if (position == OverlayPosition.TOOLTIP)
		{
			net.runelite.api.Point mouse = client.getMouseCanvasPosition();
			return mouse == null ? new Point() : new Point(mouse.getX(), mouse.getY());
		}
		if (position == OverlayPosition.DYNAMIC)
		{
			return new Point();
		}
		if (overlay.getPreferredLocation() != null)
		{
			return new Point(overlay.getPreferredLocation());
		}
		// the size it had when last drawn
		int w = overlay.getBounds().width;
		int h = overlay.getBounds().height;
		int left = area.x + PADDING;
		int right = area.x + area.width - PADDING - w;
		int top = area.y + PADDING + stacked;
		int bottom = area.y + area.height - PADDING - stacked - h;
		switch (position)
		{
			case TOP_CENTER:
				return new Point(area.x + (area.width - w) / 2, top);
			case TOP_RIGHT:
			case CANVAS_TOP_RIGHT:
				return new Point(right, top);
			case BOTTOM_LEFT:
				return new Point(left, bottom);
			case BOTTOM_RIGHT:
				return new Point(right, bottom);
			case DETACHED:
				return new Point(area.x, area.y);
			default:
				return new Point(left, top);
		}
	}
}
