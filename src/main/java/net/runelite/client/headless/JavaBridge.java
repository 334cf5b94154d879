package net.runelite.client.headless;

import java.awt.Canvas;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.HashTable;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.WidgetNode;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;

/**
 * The Java side of the native view: queues the shell's taps and drags and applies them to the
 * canvas on the client thread, publishes a copy of each frame, holds the scene while out of the
 * game, outlines the shell's selection and keeps the inventory, reorder-pane and scroll rects.
 */
public final class JavaBridge
{
	private static final boolean FRAME_STATS = Boolean.getBoolean("runelite.framestats");

	private static final int INVENTORY = 9764864;
	private static final int BANK_ITEMS = 786445;

	/** Drag phases given by the shell. */
	static final int DRAG_START = 0;
	static final int DRAG_MOVE = 1;
	static final int DRAG_END = 2;

	/** Colour and width of the selection outline. */
	private static final int SELECTION_RGB = 0xffffff00;
	private static final int SELECTION_LINE = 2;

	private static volatile ClientThread clientThread;
	private static volatile Client client;

	/** Input from the shell, each {x, y, phase}; a phase of -1 is a tap. */
	private static final Queue<int[]> input = new ConcurrentLinkedQueue<>();

	private static volatile boolean sceneHeld;
	private static volatile Frame frame;
	private static volatile int[] selection;

	private static volatile int[] inventory;
	private static volatile int[] reorderPanes;
	private static volatile int[] scrollRects;

	private static FrameStats frameStats;

	/** One published frame: its pixels, size and sequence number. */
	private static final class Frame
	{
		final int[] px;
		final int w, h;
		final long seq;

		Frame(int[] px, int w, int h, long seq)
		{
			this.px = px;
			this.w = w;
			this.h = h;
			this.seq = seq;
		}
	}

	private JavaBridge()
	{
	}

	public static boolean isEnabled()
	{
		return Boolean.getBoolean("runelite.javabridge");
	}

	public static void setClientThread(ClientThread ct)
	{
		clientThread = ct;
	}

	public static void register(Client c)
	{
		client = c;
	}

	/**
	 * Delivers a key event straight to the canvas's key listeners, whether or not the canvas
	 * has focus. Works with the bridge off.
	 */
	public static void dispatchKey(Canvas canvas, KeyEvent e)
	{
		for (KeyListener l : canvas.getKeyListeners())
		{
			switch (e.getID())
			{
				case KeyEvent.KEY_PRESSED:
					l.keyPressed(e);
					break;
				case KeyEvent.KEY_RELEASED:
					l.keyReleased(e);
					break;
				case KeyEvent.KEY_TYPED:
					l.keyTyped(e);
					break;
				default:
					break;
			}
		}
	}

	/** No scene has been drawn since the client left the game. */
	public static void armSceneHold()
	{
		sceneHeld = true;
	}

	public static void noteSceneDraw()
	{
		sceneHeld = false;
	}

	public static boolean sceneHeld()
	{
		return sceneHeld;
	}

	/** Publishes a copy of the frame for the shell. */
	public static void snapshot(MainBufferProvider buffer)
	{
		int w = buffer.getWidth();
		int h = buffer.getHeight();
		int[] px = buffer.getPixels();
		if (px == null || w <= 0 || h <= 0 || px.length < w * h)
		{
			return;
		}
		int[] copy = new int[w * h];
		System.arraycopy(px, 0, copy, 0, copy.length);
		Frame last = frame;
		frame = new Frame(copy, w, h, last == null ? 1 : last.seq + 1);
	}

	/** The last published frame's pixels, or {@code null} before the first. */
	public static int[] frame()
	{
		Frame f = frame;
		return f == null ? null : f.px;
	}

	public static int frameWidth()
	{
		Frame f = frame;
		return f == null ? 0 : f.w;
	}

	public static int frameHeight()
	{
		Frame f = frame;
		return f == null ? 0 : f.h;
	}

	public static long frameSeq()
	{
		Frame f = frame;
		return f == null ? 0 : f.seq;
	}

	/** A tap at (x, y) in shown coordinates, applied on the next frame. */
	public static void tap(int x, int y)
	{
		input.add(new int[]{x, y, -1});
	}

	/** A drag step at (x, y) in shown coordinates: {@link #DRAG_START}, {@link #DRAG_MOVE} or
	 *  {@link #DRAG_END}. */
	public static void drag(int x, int y, int phase)
	{
		input.add(new int[]{x, y, phase});
	}

	/** Client thread, once per frame: applies the queued input, refreshes the rects and, when
	 *  enabled, feeds the frame statistics. */
	public static void tapTick(Client c)
	{
		Canvas canvas = c.getCanvas();
		for (int[] in; (in = input.poll()) != null; )
		{
			if (canvas != null)
			{
				apply(canvas, in[0], in[1], in[2]);
			}
		}
		refreshRects(c);
		if (FRAME_STATS)
		{
			if (frameStats == null)
			{
				frameStats = new FrameStats();
			}
			frameStats.onFrame(System.nanoTime(), c);
		}
	}

	private static void apply(Canvas canvas, int x, int y, int phase)
	{
		long t = System.currentTimeMillis();
		long p;
		switch (phase)
		{
			case -1:
				p = HudStrip.menuToEngine(x, y);
				mouse(canvas, MouseEvent.MOUSE_MOVED, t, 0, p, 0);
				mouse(canvas, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, p, 1);
				mouse(canvas, MouseEvent.MOUSE_RELEASED, t, 0, p, 1);
				mouse(canvas, MouseEvent.MOUSE_CLICKED, t, 0, p, 1);
				break;
			case DRAG_START:
				p = HudStrip.dragStart(x, y);
				mouse(canvas, MouseEvent.MOUSE_MOVED, t, 0, p, 0);
				mouse(canvas, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, p, 1);
				break;
			case DRAG_MOVE:
				p = HudStrip.dragTo(x, y, false);
				mouse(canvas, MouseEvent.MOUSE_DRAGGED, t, MouseEvent.BUTTON1_DOWN_MASK, p, 0);
				break;
			case DRAG_END:
				p = HudStrip.dragTo(x, y, true);
				mouse(canvas, MouseEvent.MOUSE_RELEASED, t, 0, p, 1);
				break;
			default:
				break;
		}
	}

	private static void mouse(Canvas canvas, int id, long t, int mods, long p, int clicks)
	{
		int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED
			? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
		canvas.dispatchEvent(new MouseEvent(canvas, id, t, mods, HudStrip.x(p), HudStrip.y(p),
			clicks, false, button));
	}

	private static void refreshRects(Client c)
	{
		if (c.getGameState() != GameState.LOGGED_IN)
		{
			inventory = reorderPanes = scrollRects = null;
			return;
		}
		inventory = bounds(c.getWidget(INVENTORY));
		List<int[]> panes = new ArrayList<>();
		addShown(panes, inventory);
		addShown(panes, bounds(c.getWidget(BANK_ITEMS)));
		reorderPanes = flatten(panes);

		List<int[]> scroll = new ArrayList<>();
		List<Integer> groups = new ArrayList<>();
		groups.add(c.getTopLevelInterfaceId());
		HashTable<WidgetNode> open = c.getComponentTable();
		if (open != null)
		{
			for (WidgetNode n : open)
			{
				if (n != null && !groups.contains(n.getId()))
				{
					groups.add(n.getId());
				}
			}
		}
		for (int g : groups)
		{
			if (g < 0)
			{
				continue;
			}
			// A group's components are numbered from 0 with no gaps.
			Widget w;
			for (int i = 0; (w = c.getWidget(g << 16 | i)) != null; i++)
			{
				int[] b = bounds(w);
				if (b != null && w.getScrollHeight() > w.getHeight())
				{
					addShown(scroll, b);
				}
			}
		}
		scrollRects = flatten(scroll);
	}

	/** x, y, w, h of a shown widget, else {@code null}. */
	private static int[] bounds(Widget w)
	{
		if (w == null || w.isHidden())
		{
			return null;
		}
		Rectangle r = w.getBounds();
		return r == null || r.width <= 0 || r.height <= 0
			? null : new int[]{r.x, r.y, r.width, r.height};
	}

	private static void addShown(List<int[]> out, int[] b)
	{
		if (b != null)
		{
			out.add(HudStrip.toShown(b));
		}
	}

	private static int[] flatten(List<int[]> quads)
	{
		if (quads.isEmpty())
		{
			return null;
		}
		int[] out = new int[quads.size() * 4];
		for (int i = 0; i < quads.size(); i++)
		{
			System.arraycopy(quads.get(i), 0, out, i * 4, 4);
		}
		return out;
	}

	/** The inventory as x, y, w, h while shown, else {@code null}. */
	public static int[] getInventoryBounds()
	{
		return inventory;
	}

	/** Quads of the shown inventory and bank item container, or {@code null}. */
	public static int[] getReorderPaneBounds()
	{
		return reorderPanes;
	}

	/** Quads of the shown widgets that scroll, or {@code null}. */
	public static int[] getScrollableRects()
	{
		return scrollRects;
	}

	public static void setSelection(int x, int y, int w, int h)
	{
		selection = new int[]{x, y, w, h};
	}

	public static void clearSelection()
	{
		selection = null;
	}

	/** Outlines the selection in the main buffer, before the frame is captured. */
	public static void drawSelection(Client c)
	{
		int[] s = selection;
		MainBufferProvider buffer = s == null ? null : c.getBufferProvider();
		if (buffer == null)
		{
			return;
		}
		int[] px = buffer.getPixels();
		int w = buffer.getWidth();
		int h = buffer.getHeight();
		int y0 = Math.max(0, s[1]);
		int y1 = Math.min(h, s[1] + s[3]);
		int right = s[0] + s[2];
		for (int y = y0; y < y1; y++)
		{
			if (y < s[1] + SELECTION_LINE || y >= s[1] + s[3] - SELECTION_LINE)
			{
				fill(px, w, y, s[0], right);
			}
			else
			{
				fill(px, w, y, s[0], s[0] + SELECTION_LINE);
				fill(px, w, y, right - SELECTION_LINE, right);
			}
		}
	}

	private static void fill(int[] px, int w, int y, int from, int to)
	{
		for (int x = Math.max(0, from); x < Math.min(w, to); x++)
		{
			px[y * w + x] = SELECTION_RGB;
		}
	}
}
