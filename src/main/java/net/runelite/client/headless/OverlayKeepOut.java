package net.runelite.client.headless;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Keeps overlays off the HUD and off each other.
 */
public final class OverlayKeepOut {
	// Spacing kept between an overlay and each blocker, in canvas pixels.
	static final int GAP = 4;

	// Positions tried before the search gives up.
	private static final int MAX_TRIES = 64;

	private final List<Rectangle> hud; // HUD rectangles, fixed for the life of this instance
	private final Rectangle area;      // the shown part of the canvas
	/**
	 * Keyed by identity, so each overlay object gets its own slot; filled as this render places
	 * overlays.
	 */
	private final Map<Overlay, Rectangle> placed = new IdentityHashMap<>();

	OverlayKeepOut(List<Rectangle> hud, Rectangle area) {
		this.hud = hud;
		this.area = area;
	}

	/** A fresh one for each render, or {@code null} when there is nowhere to keep things out of. */
	public static OverlayKeepOut current(Client c) {
		// Keep-out applies only with the veneer on and a resized client.
		if (!(HudVeneerBridge.isEnabled() && c.isResized())) return null;
		Rectangle area = new Rectangle(0, 0, c.getCanvasWidth(), HudStrip.shownRows(c.getCanvasHeight()));
		List<Rectangle> hud = new ArrayList<>();
		int[] av = HudVeneerBridge.getOverlayChatAvoid();
		if (av != null) {
			// Widen the chat rectangle leftwards by a scaled 58 px column.
			int t = Math.round(58 * HudStrip.shownScale());
			// Example: at scale 1.5 the column is 87 px; x moves left by 87 and width grows by 87,
			// so the right edge stays put.
			add(hud, area, av[0] - t, av[1], av[2] + t, av[3]);
		}
		addWidget(hud, area, c, 10747996);
		addWidget(hud, area, c, 10748000);
		// Further keep-out rectangles from the veneer, packed as x, y, w, h.
		int[] shell = HudVeneerBridge.overlayKeepOut();
		// A trailing group of fewer than four values is ignored; 10 values give two rectangles.
		for (int i = 0; i + 3 < shell.length; i += 4) {
			add(hud, area, shell[i], shell[i + 1], shell[i + 2], shell[i + 3]);
		}
		// With no blockers there is nothing to avoid, so callers get null.
		return hud.isEmpty() ? null : new OverlayKeepOut(hud, area);
	}

	private static void addWidget(List<Rectangle> hud, Rectangle area, Client c, int id) {
		var w = c.getWidget(id);
		Rectangle b = w != null && !w.isHidden() ? w.getBounds() : null;
		if (b == null) return;
		int[] s = HudStrip.toShown(new int[] { b.x, b.y, b.width, b.height });
		add(hud, area, s[0], s[1], s[2], s[3]);
	}

	/** Keeps only non-empty rectangles that touch the area this instance covers. */
	private static void add(List<Rectangle> hud, Rectangle area, int x, int y, int w, int h) {
		Rectangle r = new Rectangle(x, y, w, h);
		if (w <= 0 || h <= 0 || !r.intersects(area)) return;
		hud.add(r);
	}

	/**
	 * Moves {@code location} to the nearest spot clear of the HUD and of the
	 * overlays already placed this render. If no such spot is found, it tries
	 * again avoiding the HUD alone.
	 */
	public void place(Overlay overlay, OverlayPosition position, Point location) {
		// These lay themselves out, and HUD-owned ones are placed by the veneer.
		if (position == OverlayPosition.DYNAMIC || position == OverlayPosition.TOOLTIP
			|| position == OverlayPosition.DETACHED
			|| OverlayBridge.HUD_OWNED.contains(overlay.getName())) return;

		// A top-right anchored overlay with no saved position or location is left alone.
		if (position == OverlayPosition.CANVAS_TOP_RIGHT
			&& overlay.getPreferredPosition() == null
			&& overlay.getPreferredLocation() == null) return;

		int w = overlay.getBounds().width;
		int h = overlay.getBounds().height;
		Rectangle parent = overlay.getParentBounds();
		Rectangle within = parent == null || parent.isEmpty() ? area : parent.intersection(area);

		List<Rectangle> avoid = new ArrayList<>(hud);
		for (var e : placed.entrySet()) {
			// An overlay never avoids its own earlier spot from this render.
			if (e.getKey() != overlay) avoid.add(e.getValue());
		}

		// If the HUD-only search also fails, location stays where it was given.
		if (!clear(location, w, h, avoid, within)) clear(location, w, h, hud, within);

		// Remember where it ended up, so the next one cannot be put on it.
		if (w > 0 && h > 0) placed.put(overlay, new Rectangle(location.x, location.y, w, h));
	}

	/**
	 * Moves {@code loc} to the closest position inside {@code within} where a
	 * {@code w} x {@code h} box overlaps nothing in {@code avoid}, keeping
	 * {@link #GAP} from each blocker it steps around. Candidates are visited
	 * by distance from the start. Returns {@code false} without touching
	 * {@code loc} when none is found within {@link #MAX_TRIES} tries.
	 */
	static boolean clear(Point loc, int w, int h, List<Rectangle> avoid, Rectangle within) {
		// A zero-size box collides with nothing and is left in place.
		if (w <= 0 || h <= 0) return true;

		Point from = new Point(loc);
		// Ordered by squared distance from the start; the start itself is tried first, at distance
		// 0.
		PriorityQueue<Point> open = new PriorityQueue<>(Comparator.comparingLong(p -> dist2(p, from)));
		Set<Point> seen = new HashSet<>();
		open.add(from);
		seen.add(from);

		Rectangle box = new Rectangle(w, h); // one, moved about, not allocated per position
		// Each poll counts as a try, so at most 64 positions are tested however many candidates
		// were queued.
		for (int tries = 0; tries < MAX_TRIES && !open.isEmpty(); tries++) {
			Point p = open.poll();
			box.setLocation(p);

			boolean hit = false;
			for (Rectangle r : avoid) {
				if (!box.intersects(r)) continue;
				hit = true;

				// Candidates just past each side of the blocker.
				next(open, seen, within, w, h, r.x - GAP - w, p.y);
				// Example: a 100 x 50 box at (200, 100) against a blocker at (250, 80, 60, 40)
				// gets left x 146 and right x 314; left is 54 px away, so it is tried first.
				next(open,seen, within, w, h, r.x + r.width + GAP, p.y);
				next(open,seen, within, w, h, p.x, r.y - GAP - h);
				next(open,seen, within, w, h, p.x, r.y + r.height + GAP);
			}
			if (!hit) {
				loc.setLocation(p);
				return true;
			}
		}
		return false;
	}

	private static void next(PriorityQueue<Point> open, Set<Point> seen, Rectangle within, int w, int h, int x, int y) {
		// Candidates whose box would leave within are never queued.
		if (x < within.x || y < within.y
			|| x + w > within.x + within.width
			|| y + h > within.y + within.height) return;

		Point p = new Point(x, y);
		if (seen.add(p)) open.add(p);
	}

	private static long dist2(Point a, Point b) {
		// Squared in long, so an offset of 50000 px (2.5e9 squared) does not overflow int.
		long dx = a.x - b.x;
		long dy = a.y - b.y;
		return dx * dx + dy * dy;
	}
}
