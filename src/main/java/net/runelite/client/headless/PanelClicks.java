package net.runelite.client.headless;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Picks the component a panel click is aimed at and counts repeated clicks
 * on the same thing.
 */
final class PanelClicks {
	/** How long two presses are still one run of clicks. */
	static final long DOUBLE_TAP_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

	/** How tall a shared ancestor may be for two clicks inside it to count as the same thing. */
	static final int MAX_ROW_HEIGHT = 48;

	private Component last;
	private long lastNanos;
	private int count;

	/**
	 * The nearest component at or above {@code deepest} (below the window)
	 * that has mouse listeners, or {@code deepest} itself when none has.
	 */
	static Component target(Component deepest) {
		// Stops below the window, so a window itself is never returned unless it was passed in.
		for (Component c = deepest; c != null && !(c instanceof Window); c = c.getParent()) {
			if (c.getMouseListeners().length > 0
				|| c.getMouseMotionListeners().length > 0
				|| c.getMouseWheelListeners().length > 0) return c;
		}
		return deepest;
	}

	/**
	 * Records one press and answers how many of a run it is: 1 for the first,
	 * counting up while presses on the same thing come within
	 * {@link #DOUBLE_TAP_NANOS} of each other.
	 */
	int count(Component target, long nanos) {
		// Only timestamp differences are used; presses at 0 and 400 ms count 2, and a third at
		// 1000 ms starts over at 1.
		if (last != null && nanos - lastNanos <= DOUBLE_TAP_NANOS && sameThing(last, target)) {
			count = count + 1;
		} else {
			count = 1;
		}
		last = target;
		lastNanos = nanos;
		return count;
	}

	void reset() {
		// Clearing last is enough: the next press cannot continue a run and counts 1.
		last = null;
		count = 0;
	}

	private static boolean sameThing(Component a, Component b) {
		if (a == b) return true;

		// Walk up from a to the first ancestor that also contains b.
		Component p = a;
		while (p != null) {
			if (SwingUtilities.isDescendingFrom(b, p)) break;
			p = p.getParent();
		}
		// Two labels in a 30 px row count as the same thing; items whose shared ancestor is a 300
		// px list do not, nor do components with no shared ancestor.
		return p != null && p.getHeight() <= MAX_ROW_HEIGHT;
	}
}
