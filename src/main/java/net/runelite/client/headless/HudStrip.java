package net.runelite.client.headless;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Below the 765-pixel design width, when the canvas has room under the visible
 * rows, this pins the top-level windows to the visible band and stamps upscaled
 * copies of the chat and minimap areas into slots below it. Input on those
 * copies is mapped back to the engine pixels they show.
 */
final class HudStrip
{
	private static final Logger log = LoggerFactory.getLogger(HudStrip.class);

	private HudStrip()
	{
	}

	/** Canvas width the engine designs at. */
	static final int DESIGN_W = 765;

	/** Rows needed below the visible band for the strip to be used. */
	static final int STRIP_H = 400;

	/** Colour of the filled rect under the visible rows; pixels of this colour
	 *  are not sampled when copying. */
	static final int KEY = 0x010203;

	private static final int PAD = 8;
	private static final int CHAT_SLOT_H = 165;
	private static final int EDGE = 2;

	private static final int VIEWPORT = 10747992;
	private static final int TRACKER_BACK = 10747993;
	private static final int TRACKER_FRONT = 10747995;

	private static volatile int visibleH;
	private static volatile int bandTop;
	private static volatile int bandBottom;

	private static boolean on;
	private static boolean loggedOn;

	/** Windows as the engine loaded them — what restore() puts back. */
	private static final Map<Integer, Saved> saved = new HashMap<>();

	/** A window's position and size before it was pinned. */
	private static final class Saved
	{
		final int xMode, yMode, wMode, hMode;
		final int x, y, w, h;

		Saved(Widget wd)
		{
			xMode = wd.getXPositionMode();
			yMode = wd.getYPositionMode();
			wMode = wd.getWidthMode();
			hMode = wd.getHeightMode();
			x = wd.getOriginalX();
			y = wd.getOriginalY();
			w = wd.getOriginalWidth();
			h = wd.getOriginalHeight();
		}
	}

	/** Rects of the slot copies, replaced whole in one volatile write so that
	 *  readers see one frame's pair. {@code null} when nothing was copied. */
	private static volatile Layout layout;

	/** Upscale factor on screen: canvas width over {@link #DESIGN_W} while on,
	 *  else 1. */
	private static volatile float shownScale = 1f;

	/** Source and destination rect of the slot a drag began in; {@link #NO_COPY}
	 *  when it began outside every slot, {@code null} when no drag is in flight. */
	private static volatile int[][] drag;

	/** Marker for a drag that began outside every slot. */
	private static final int[][] NO_COPY = new int[0][];

	/** Shift of the open menu — {dx, dy, newX, newY, w, h} — computed once per
	 *  opened menu. */
	private static volatile int[] menuShift;

	/** Fixed-point bits of one coverage weight. */
	private static final int SHIFT = 8;

	/** Fixed-point bits of the product of two weights. */
	private static final int SHIFT2 = SHIFT * 2;

	/** Rounding addend for {@code >> SHIFT2}. */
	private static final long HALF = 1L << (SHIFT2 - 1);

	/** Slot copy rects, each {x, y, w, h}: the source in the canvas and the
	 *  destination on screen, for chat and map. */
	static final class Layout
	{
		final int[] chatSrc;
		final int[] chatDst;
		final int[] mapSrc;
		final int[] mapDst;

		Layout(int[] chatSrc, int[] chatDst, int[] mapSrc, int[] mapDst)
		{
			this.chatSrc = chatSrc;
			this.chatDst = chatDst;
			this.mapSrc = mapSrc;
			this.mapDst = mapDst;
		}
	}

	/** Tick-time push of the visible height and the window band. */
	static void set(int visibleHeight, int windowTop, int windowBottom)
	{
		bandTop = windowTop;
		bandBottom = windowBottom;
		visibleH = Math.max(0, visibleHeight);
	}

	/** Whether the strip is active this frame. */
	static boolean isOn()
	{
		return on;
	}

	/** Reported canvas height: only the visible rows while the strip is on. */
	static int shownRows(int canvasH)
	{
		return on ? Math.min(canvasH, visibleH) : canvasH;
	}

	/** Slot positions below the visible rows, in engine pixels. */
	static int chatSlotY()
	{
		return visibleH + PAD;
	}

	static int mapSlotY()
	{
		// With 480 visible rows, the chat slot starts at y 488 and the map slot at 488 + 165 + 8 =
		// 661.
		return visibleH + PAD + CHAT_SLOT_H + PAD;
	}

	static int slotX()
	{
		return PAD;
	}

	/** Upscale on screen; 1 while off. */
	static float shownScale()
	{
		return shownScale;
	}

	/** Current slot layout, or {@code null}. */
	static Layout layout()
	{
		return layout;
	}

	/** Forgets all strip state on logout. */
	static void loggedOut()
	{
		// Nothing is forgotten when the strip never pinned anything. Clearing loggedOn makes the
		// next decision log again.
		if (on || !saved.isEmpty())
		{
			on = false;
			saved.clear();
			layout = null;
			menuShift = null;
			shownScale = 1f;
			loggedOn = false;
		}
	}

	/**
	 * Decides whether the strip is on this frame: pins the windows to the
	 * visible band when it is, and restores them when it turns off.
	 */
	static void pin(Client c, boolean preEoc, boolean mapOpen)
	{
		int vis = visibleH;
		int w = c.getCanvasWidth();
		int h = c.getCanvasHeight();
		// Example: a 720x900 canvas with 480 visible rows leaves 420 rows below, at least STRIP_H,
		// so the strip is on with shownScale 720/765, about 0.94.
		boolean want = vis > 0 && preEoc && w > 0 && w < DESIGN_W
			&& h - vis >= STRIP_H;
		// Logs only when the decision changes, not every frame.
		if (want != loggedOn)
		{
			loggedOn = want;
			log.info("[strip] {} (canvas {}x{}, visible {}, windows {}..{})",
				want ? "on" : "off", w, h, vis, bandTop, bandBottom);
		}

		if (!want)
		{
			// Restores only while pinned; loggedOut() may already have dropped the saved layouts.
			if (on)
			{
				restore(c);
			}
			on = false;
			layout = null;
			shownScale = 1f;
			return;
		}

		on = true;
		shownScale = w / (float) DESIGN_W;
		// The window band clamped to the visible rows; the whole visible height
		// when that leaves nothing or the map is open.
		int top = Math.max(0, Math.min(bandTop, vis));
		int bottom = Math.min(bandBottom, vis);
		if (bottom <= top || mapOpen)
		{
			top = 0;
			bottom = vis;
		}

		// Only TRACKER_BACK keeps the full canvas height. It is the key rect's parent, and the key
		// rect sits at rows vis..h.
		place(c, TRACKER_BACK, 0, 0, w, h);
		place(c, TRACKER_FRONT, 0, 0, w, vis);
		place(c, 10747911, 0, 0, w, vis);
		place(c, VIEWPORT, 0, 0, w, vis);
		place(c, 10747919, 0, 0, w, bottom);
		place(c, 10747920, 0, top, w, bottom - top);
		place(c, 10747922, 0, top, w, bottom - top);

		keyRect(c, w, vis, h);
	}

	/** Pins a widget to an absolute rect, saving its layout the first time;
	 *  leaves it alone when it already sits there. */
	private static void place(Client c, int id, int x, int y, int w, int h)
	{
		Widget wd = c.getWidget(id);
		if (wd == null)
		{
			return;
		}
		// Both the set values and the laid-out values are compared. A widget the engine re-laid
		// out is pinned again, while one already in place skips the save and revalidateScroll
		// every frame.
		if (wd.getXPositionMode() == 0
			&& wd.getYPositionMode() == 0
			&& wd.getWidthMode() == 0
			&& wd.getHeightMode() == 0
			&& wd.getOriginalX() == x && wd.getOriginalY() == y
			&& wd.getOriginalWidth() == w && wd.getOriginalHeight() == h
			&& wd.getRelativeX() == x && wd.getRelativeY() == y
			&& wd.getWidth() == w && wd.getHeight() == h)
		{
			return;
		}
		// Only the first save is kept, so repeated pins with a moving band still restore the
		// engine's own layout.
		saved.computeIfAbsent(id, k -> new Saved(wd));
		wd.setXPositionMode(0)
			.setYPositionMode(0)
			.setWidthMode(0)
			.setHeightMode(0)
			.setOriginalX(x)
			.setOriginalY(y)
			.setOriginalWidth(w)
			.setOriginalHeight(h)
			.revalidateScroll();
	}

	/** Keeps a filled {@link #KEY} rect covering the rows below the visible
	 *  band, creating it when missing. */
	private static void keyRect(Client c, int w, int vis, int h)
	{
		Widget parent = c.getWidget(TRACKER_BACK);
		if (parent == null)
		{
			return;
		}

		Widget key = findKey(parent);
		if (key == null)
		{
			key = parent.createChild(-1, 3);
			key.setFilled(true);
			// findKey recognises this rect only by type 3, filled and KEY colour, so those three
			// must stay as set here.
			key.setTextColor(KEY);
			key.setOpacity(0);
			key.setXPositionMode(0)
				.setYPositionMode(0)
				.setWidthMode(0)
				.setHeightMode(0);
		}
		// restore() hides the rect rather than removing it, so it is shown again when the strip
		// comes back.
		if (key.isSelfHidden())
		{
			key.setHidden(false);
		}
		// Relative Y and width are checked too, so a rect the engine moved or resized is
		// revalidated.
		if (key.getOriginalX() != 0 || key.getOriginalY() != vis
			|| key.getOriginalWidth() != w || key.getOriginalHeight() != h - vis
			|| key.getRelativeY() != vis || key.getWidth() != w)
		{
			key.setOriginalX(0).setOriginalY(vis)
				.setOriginalWidth(w).setOriginalHeight(h - vis);
			key.revalidate();
		}
	}

	/** Finds the key rect among the parent's dynamic children. */
	private static Widget findKey(Widget parent)
	{
		Widget[] kids = parent.getDynamicChildren();
		if (kids != null)
		{
			for (Widget k : kids)
			{
				if (k != null && k.getType() == 3 && k.getTextColor() == KEY && k.isFilled())
				{
					return k;
				}
			}
		}
		return null;
	}

	/** Puts every pinned widget back as saved and hides the key rect. */
	private static void restore(Client c)
	{
		for (Map.Entry<Integer, Saved> e : saved.entrySet())
		{
			Widget wd = c.getWidget(e.getKey());
			if (wd == null)
			{
				continue;
			}
			Saved s = e.getValue();
			wd.setXPositionMode(s.xMode)
				.setYPositionMode(s.yMode)
				.setWidthMode(s.wMode)
				.setHeightMode(s.hMode)
				.setOriginalX(s.x)
				.setOriginalY(s.y)
				.setOriginalWidth(s.w)
				.setOriginalHeight(s.h);
			wd.revalidateScroll();
		}
		saved.clear();
		Widget parent = c.getWidget(TRACKER_BACK);
		Widget key = parent == null ? null : findKey(parent);
		if (key != null)
		{
			key.setHidden(true);
		}
		menuShift = null;
		log.info("[strip] widgets restored");
	}

	/**
	 * Stamps scaled copies of the chat and map areas, which lie below the
	 * visible rows, into their slots in the finished frame, and publishes the
	 * rects used so input can be mapped back through them.
	 */
	static void composite(Client c, int[] px, int w, int h, int chatX, int chatY,
		int mapX, int mapY, boolean mapOpen)
	{
		// A frame whose size differs from the canvas, or an array that is too short, clears the
		// layout rather than copying with the wrong row stride.
		if (!on || mapOpen || px == null
			|| w != c.getCanvasWidth() || h != c.getCanvasHeight()
			|| px.length < w * h)
		{
			layout = null;
			return;
		}

		int vis = visibleH;
		float k = w / (float) DESIGN_W;
		boolean gpu = c.isGpu();

		int[] chatSrc = null, chatDst = null, mapSrc = null, mapDst = null;

		// A negative slot x means no slot for that copy.
		Widget chat = chatX >= 0 ? c.getWidget(10747997) : null;
		if (chat != null && !chat.isHidden())
		{
			chatSrc = source(chat, vis, w, h);
			chatDst = chatSrc == null ? null : dest(chatSrc, chat, chatX, chatY, k);
		}

		Widget map = mapX >= 0 ? c.getWidget(10747996) : null;
		if (map != null && !map.isHidden())
		{
			mapSrc = source(map, vis, w, h);
			mapDst = mapSrc == null ? null : dest(mapSrc, map, mapX, mapY, k);
		}
		if (chatSrc != null)
		{
			copyScaled(px, w, vis, chatSrc, chatDst, gpu);
		}
		if (mapSrc != null)
		{
			copyScaled(px, w, vis, mapSrc, mapDst, gpu);
		}

		// A frame with neither copy publishes null, so input then maps unchanged.
		layout = chatSrc == null && mapSrc == null
			? null : new Layout(chatSrc, chatDst, mapSrc, mapDst);
	}

	/** The widget's bounds padded by {@link #EDGE} and clipped to the canvas
	 *  below the visible rows; {@code null} unless it lies entirely there. */
	private static int[] source(Widget wd, int vis, int canvasW, int canvasH)
	{
		Rectangle r = wd.getBounds();
		// A widget starting above vis yields no copy, since its source would overlap the rows
		// being written.
		if (r == null || r.width <= 0 || r.height <= 0 || r.y < vis)
		{
			return null;
		}
		int x0 = Math.max(0, r.x - EDGE);
		int y0 = Math.max(vis, r.y - EDGE);
		int x1 = Math.min(canvasW, r.x + r.width + EDGE);
		int y1 = Math.min(canvasH, r.y + r.height + EDGE);
		if (x1 <= x0 || y1 <= y0)
		{
			return null;
		}
		return new int[]{x0, y0, x1 - x0, y1 - y0};
	}

	/** Where the padded source lands at scale {@code k}, with the widget's
	 *  origin on the slot at (x, y). */
	private static int[] dest(int[] src, Widget wd, int x, int y, float k)
	{
		Rectangle r = wd.getBounds();
		// The padding offset is scaled as well, so the widget's own origin lands on (x, y). With k
		// about 0.94, an EDGE of 2 gives dx = x - 2.
		int dx = x + Math.round((src[0] - r.x) * k);
		int dy = y + Math.round((src[1] - r.y) * k);
		return new int[]{dx, dy, Math.max(1, Math.round(src[2] * k)), Math.max(1, Math.round(src[3] * k))};
	}

	/**
	 * Box-filtered resample of {@code src} into {@code dst} below the visible
	 * rows: each destination pixel averages the source area it covers and is
	 * blended source-over. Alpha is read from the pixels only on GPU; otherwise
	 * the source counts as opaque and the destination keeps its alpha.
	 */
	static void copyScaled(int[] px, int w, int visH,
		int[] src, int[] dst, boolean gpu)
	{
		int sw = src[2], sh = src[3], dw = dst[2], dh = dst[3];
		if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0)
		{
			return;
		}

		int[][] xs = spans(sw, dw);
		int[][] ys = spans(sh, dh);

		for (int j = 0; j < dh; j++)
		{
			int ty = dst[1] + j;
			// Writes stay in the strip below visH, where the slots are, so the visible rows are
			// never drawn over.
			if (ty < visH || ty >= px.length / w)
			{
				continue;
			}
			int[] yw = ys[j];
			int sy0 = src[1] + yw[0];
			for (int i = 0; i < dw; i++)
			{
				int tx = dst[0] + i;
				if (tx < 0 || tx >= w)
				{
					continue;
				}
				int[] xw = xs[i];
				int sx0 = src[0] + xw[0];

				long a = 0, r = 0, g = 0, b = 0;
				for (int v = 1; v < yw.length; v++)
				{
					int row = (sy0 + v - 1) * w;
					int wy = yw[v];
					for (int u = 1; u < xw.length; u++)
					{
						// These indexes stay within px because source() clips the source to the
						// canvas.
						int p = px[row + sx0 + u - 1];
						// Key pixels carry no coverage.
						if ((p & 0xffffff) == KEY)
						{
							continue;
						}
						int wt = wy * xw[u];
						// Off GPU, every counted pixel is taken as opaque.
						a += (long) (gpu ? p >>> 24 : 255) * wt;
						r += (long) (p >> 16 & 0xff) * wt;
						g += (long) (p >> 8 & 0xff) * wt;
						b += (long) (p & 0xff) * wt;
					}
				}

				// Each axis' weights sum to 1 << SHIFT, so a fully covered opaque pixel gives sa =
				// 255. Skipped key pixels lower sa and the colour sums together, keeping the
				// colours premultiplied. If half the area is key, sa is 128 and the frame's pixel
				// is weighted 127.
				int sa = (int) ((a + HALF) >> SHIFT2);
				if (sa == 0)
				{
					// Nothing covered: leave the frame as it is.
					continue;
				}
				int sr = (int) ((r + HALF) >> SHIFT2);
				int sg = (int) ((g + HALF) >> SHIFT2);
				int sb = (int) ((b + HALF) >> SHIFT2);

				// Source-over with the premultiplied average.
				int at = ty * w + tx;
				int d = px[at];
				int inv = 255 - sa;
				int or = Math.min(255, sr + mul(d >> 16 & 0xff, inv));
				int og = Math.min(255, sg + mul(d >> 8 & 0xff, inv));
				int ob = Math.min(255, sb + mul(d & 0xff, inv));
				// Off GPU, the frame's alpha is left as it was.
				int oa = gpu ? Math.min(255, sa + mul(d >>> 24, inv)) : d >>> 24;
				px[at] = oa << 24 | or << 16 | og << 8 | ob;
			}
		}
	}

	/** Rounded {@code c * a / 255}. */
	private static int mul(int c, int a)
	{
		// Adds the high byte back before the shift, giving a rounded division by 255 without a
		// divide: 255 * 255 gives 255, and 128 * 255 gives 128.
		int t = c * a + 128;
		return (t + (t >> 8)) >> 8;
	}

	/**
	 * Fixed-point coverage of each source pixel, per destination pixel.
	 *
	 * Entry i is {first, w0..wn}: the source run starting at {@code first} and
	 * the weight each of its pixels stands for toward destination i, summing to
	 * {@code 1 << SHIFT}.
	 */
	static int[][] spans(int sn, int dn)
	{
		int[][] out = new int[dn][];
		// Example: 10 source pixels into 4 gives step 2.5. Entry 0 covers 1, 1 and 0.5 of 2.5,
		// which rounds to 102, 102 and 51. The missing 1 goes to the first heaviest, giving {0,
		// 103, 102, 51}.
		double step = sn / (double) dn;
		int one = 1 << SHIFT;
		for (int i = 0; i < dn; i++)
		{
			double lo = i * step;
			double hi = Math.min(sn, (i + 1) * step);
			int first = (int) Math.floor(lo);
			int last = Math.min(sn - 1, (int) Math.ceil(hi) - 1); // inclusive
			int n = Math.max(1, last - first + 1);

			// Weight = overlap with [lo, hi), out of one destination pixel.
			int[] s = new int[n + 1];
			s[0] = first;
			int sum = 0;
			for (int q = 0; q < n; q++)
			{
				double cover = Math.min(hi, first + q + 1) - Math.max(lo, first + q);
				s[q + 1] = (int) Math.round(Math.max(0, cover) / step * one);
				sum += s[q + 1];
			}
			// Rounding drift goes to the heaviest pixel.
			int big = 1;
			for (int q = 2; q <= n; q++)
			{
				if (s[q] > s[big]) big = q;
			}
			// The drift can also be negative. On ties, the earliest pixel keeps it.
			s[big] += one - sum;
			out[i] = s;
		}
		return out;
	}

	/**
	 * @return the engine pixel that screen point (x, y) shows: mapped back
	 * through the slot copy it lies in, or unchanged outside every slot.
	 */
	static long toEngine(int x, int y)
	{
		Layout l = layout;
		if (l != null)
		{
			if (inside(l.chatDst, x, y))
			{
				return inverse(l.chatSrc, l.chatDst, x, y);
			}
			if (inside(l.mapDst, x, y))
			{
				return inverse(l.mapSrc, l.mapDst, x, y);
			}
		}
		return pack(x, y);
	}

	/** Starts a drag, remembering the slot it began in, and maps the press. */
	static long dragStart(int x, int y)
	{
		Layout l = layout;
		int[][] m = NO_COPY;
		if (l != null && inside(l.chatDst, x, y))
		{
			// The drag holds the rect arrays themselves, so a layout published mid-drag does not
			// change its mapping.
			m = new int[][] {l.chatSrc, l.chatDst};
		}
		else if (l != null && inside(l.mapDst, x, y))
		{
			m = new int[][] {l.mapSrc, l.mapDst};
		}
		drag = m;
		return m == NO_COPY ? pack(x, y) : inverse(m[0], m[1], x, y);
	}

	/** Drag moves map through the slot the drag began in, even after the point
	 *  leaves it; a drag begun outside every slot stays unmapped. */
	static long dragTo(int x, int y, boolean end)
	{
		int[][] m = drag;
		// The ending point is still mapped through the drag's slot before the drag is cleared.
		if (end)
		{
			drag = null;
		}
		if (m == null)
		{
			// A move with no drag in flight maps like any other point.
			return toEngine(x, y);
		}
		// This is compared by identity: only the NO_COPY instance marks a drag begun outside every
		// slot.
		if (m == NO_COPY)
		{
			return pack(x, y);
		}
		int[] src = m[0];
		int[] dst = m[1];
		// A drag can leave its slot and make the offsets negative, so floor is used where a cast
		// would round toward zero: offset -3 gives -2.5 * 100 / 94 = -2.66, floor -3, cast -2.
		// These results are not clamped to the source.
		return pack(
			src[0] + (int) Math.floor((x - dst[0] + 0.5) * src[2] / dst[2]),
			src[1] + (int) Math.floor((y - dst[1] + 0.5) * src[3] / dst[3]));
	}

	static int x(long p)
	{
		return (int) (p >> 32);
	}

	static int y(long p)
	{
		return (int) p;
	}

	private static long pack(int x, int y)
	{
		// y is masked so a negative y does not sign-extend over x; y() recovers it through the int
		// cast.
		return ((long) x << 32) | (y & 0xffffffffL);
	}

	private static long inverse(int[] src, int[] dst, int x, int y)
	{
		// Truncation equals floor here because callers pass only points inside dst, so offsets are
		// never negative. A 100-wide source shown 94 wide maps offset 93 to 93.5 * 100 / 94 = 99.
		int ex = src[0] + (int) ((x - dst[0] + 0.5) * src[2] / dst[2]);
		int ey = src[1] + (int) ((y - dst[1] + 0.5) * src[3] / dst[3]);
		// Clamped to the source's far edges.
		return pack(Math.min(src[0] + src[2] - 1, ex), Math.min(src[1] + src[3] - 1, ey));
	}

	/** Maps an engine rect {x, y, w, h, ...} to where it is shown, choosing the
	 *  slot by the rect's centre; unchanged outside every slot. */
	static int[] toShown(int[] b)
	{
		Layout l = layout;
		if (b == null || b.length < 4 || l == null)
		{
			return b;
		}
		// The slot is chosen by centre, so a rect straddling a slot edge still maps as a whole.
		int cx = b[0] + b[2] / 2;
		int cy = b[1] + b[3] / 2;
		if (inside(l.chatSrc, cx, cy))
		{
			return forward(l.chatSrc, l.chatDst, b);
		}
		if (inside(l.mapSrc, cx, cy))
		{
			return forward(l.mapSrc, l.mapDst, b);
		}
		return b;
	}

	/** Maps an engine rect through one slot copy; entries past the fourth are
	 *  kept. */
	private static int[] forward(int[] src, int[] dst, int[] b)
	{
		double kx = (double) dst[2] / src[2];
		double ky = (double) dst[3] / src[3];
		int x0 = dst[0] + (int) Math.round((b[0] - src[0]) * kx);
		int y0 = dst[1] + (int) Math.round((b[1] - src[1]) * ky);
		// Both edges are rounded rather than the size, so rects that touch in the engine still
		// touch once shown.
		int x1 = dst[0] + (int) Math.round((b[0] + b[2] - src[0]) * kx);
		int y1 = dst[1] + (int) Math.round((b[1] + b[3] - src[1]) * ky);
		int[] out = b.clone();
		out[0] = x0;
		out[1] = y0;
		out[2] = Math.max(1, x1 - x0);
		out[3] = Math.max(1, y1 - y0);
		return out;
	}

	private static boolean inside(int[] r, int x, int y)
	{
		return r != null && x >= r[0] && y >= r[1]
			&& x < r[0] + r[2] && y < r[1] + r[3];
	}

	/**
	 * Where to show the engine's menu rect {x, y, w, h}. A menu reaching below
	 * the visible rows is shifted by the offset of the slot under the mouse,
	 * clamped to the canvas width and the visible rows. The shift is computed
	 * once per opened menu and dropped when it closes.
	 */
	static int[] shownMenu(boolean open, int x, int y, int w, int h, int mouseX, int mouseY, int canvasW)
	{
		if (!open)
		{
			menuShift = null;
			return new int[]{x, y, w, h};
		}
		// The shift is computed once per open menu, so the menu does not jump as the mouse moves
		// over it.
		int[] s = menuShift;
		if (s == null)
		{
			Layout l = layout;
			int vis = visibleH;
			// With no layout, or a menu wholly in the visible rows, nothing is stored, so this
			// check repeats on the next call.
			if (l == null || y + h <= vis)
			{
				return new int[]{x, y, w, h};
			}
			// Offset of the point under the mouse in its slot copy.
			int dx = 0, dy = 0;
			int[] at = toShown(new int[]{mouseX, mouseY, 1, 1});
			if (at[0] != mouseX || at[1] != mouseY)
			{
				dx = at[0] - mouseX;
				dy = at[1] - mouseY;
			}
			dx = clampShift(x, w, dx, canvasW);
			dy = clampShift(y, h, dy, vis);
			s = new int[]{dx, dy, x + dx, y + dy, w, h};
			menuShift = s;
			log.info("[strip] menu {}x{} at ({},{}) shown at ({},{})", w, h, x, y, x + dx, y + dy);
		}
		// The stored shift applies to wherever the engine now places the menu.
		return new int[]{x + s[0], y + s[1], w, h};
	}

	/** The shift that keeps {@code [p + d, p + d + n)} within {@code [0, limit)}
	 *  where it fits. */
	private static int clampShift(int p, int n, int d, int limit)
	{
		// Example: p 600, n 100, d -300 and limit 480 give to = 300, a shift of -300. A span
		// longer than limit is pinned to 0.
		int to = Math.max(0, Math.min(limit - n, p + d));
		return to - p;
	}

	/** A point on the shifted menu maps back onto the engine's menu; any other
	 *  point maps as in {@link #toEngine}. */
	static long menuToEngine(int x, int y)
	{
		int[] s = menuShift;
		if (s != null && x >= s[2] && y >= s[3]
			&& x < s[2] + s[4] && y < s[3] + s[5])
		{
			return pack(x - s[0], y - s[1]);
		}
		return toEngine(x, y);
	}

	/** Tests seed this in place of the tick-time push. */
	static void testLayout(Layout l, int vis)
	{
		layout = l;
		visibleH = vis;
		menuShift = null;
		drag = null;
	}

}
