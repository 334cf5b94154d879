package net.runelite.client.headless;

import net.runelite.api.Client;
import net.runelite.api.MenuAction;
import net.runelite.api.StructComposition;
import net.runelite.api.widgets.Widget;
import net.runelite.client.util.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switches the game client layout between "Resizable - Modern" and "Resizable - Classic": opens
 * the settings dropdown of the "Game client layout" setting (struct 2732, script 4568) and selects
 * the requested option.
 *
 * The struct's name parameter is checked before running anything. If the option is missing, the
 * dropdown is hidden rather than clicked. The switch is confirmed through isResized and varbit
 * 4607, and a confirmation timeout is only logged.
 */
final class GameLayoutSwitch
{
	private static final Logger log = LoggerFactory.getLogger(GameLayoutSwitch.class);

	static final int LAYOUT_STRUCT      = 2732;
	static final int PARAM_NAME         = 1086;
	static final int PARAM_SETTING      = 1077;
	static final int PARAM_OPTIONS      = 1091;
	static final String LAYOUT_SETTING_NAME = "Game client layout";
	static final int DROPDOWN_OPEN_SCRIPT = 4568;

	private static final String SELECT          = "Select";
	static final String MODERN                  = "Resizable - Modern";
	static final String CLASSIC                 = "Resizable - Classic";

	private static final long CONFIRM_MS = 15_000;

	// Set from any thread by request(); tick() acts on it from the game thread.
	private static volatile String requested;
	/**
	 * Read and written only by tick() on the game thread.
	 */
	private static String awaiting;
	private static long pressedAt;

	// Dev self-test: one switch cycle (modern -> classic -> modern, or from classic straight to
	// modern), checking that each switch actually lands. Enabled with
	// -Drunelite.hudveneer.test.layoutCycle, no-op otherwise.
	private static final boolean TEST_CYCLE = Boolean.getBoolean("runelite.hudveneer.test.layoutCycle");
	private static final long TEST_SETTLE_MS = 10_000;
	private static long testNextAt;
	private static int testStep; // step 0 starts, 1 awaits classic, 2 modern, 3 done

	private GameLayoutSwitch() {}

	static void resetForTest()
	{
		requested = awaiting = null;
		pressedAt = 0;
	}

	/** Callable off the game thread: {@code label} is one of MODERN / CLASSIC, handled next tick. */
	static synchronized void request(String label)
	{
		requested = label;
	}

	static void tick(Client c)
	{
		String label = requested;
		// While a press awaits confirmation, a new request stays pending. A later request()
		// replaces an earlier pending one.
		if (label != null && awaiting == null)
		{
			// Cleared before pressing, so a failed press is not retried every tick. A request made
			// since the read above is kept.
			synchronized (GameLayoutSwitch.class)
			{
				if (requested == label)
				{
					requested = null;
				}
			}
			if (isShowing(c, label))
			{
				log.info("[layout] already {}: nothing to switch", label);
			}
			else if (press(c, label))
			{
				awaiting = label;
				pressedAt = System.currentTimeMillis();
			}
		}
		if (awaiting != null)
		{
			long waited = System.currentTimeMillis() - pressedAt;
			if (isShowing(c, awaiting))
			{
				log.info("[layout] now {} (toplevel {}), {} ms after the press",
						awaiting, c.getTopLevelInterfaceId(), waited);
				awaiting = null;
			}
			else if (waited > CONFIRM_MS)
			{
				log.warn("[layout] {} did not take: the layout is unchanged {} ms after the press",
						awaiting, waited);
				awaiting = null;
			}
		}
		if (TEST_CYCLE)
		{
			testCycle(c);
		}
	}

	static boolean isShowing(Client c, String label)
	{
		// Fixed mode counts as neither layout.
		if (!c.isResized())
		{
			return false;
		}
		int arrangement = c.getVarbitValue(4607); // resizable arrangement: 1 modern, 0 classic
		if (MODERN.equals(label))
		{
			return arrangement == 1;
		}
		if (CLASSIC.equals(label))
		{
			return arrangement == 0;
		}
		return false;
	}

	/** Run the script and click its dropdown option. Game-thread only. */
	static boolean press(Client c, String label)
	{
		try
		{
			StructComposition s = c.getStructComposition(LAYOUT_STRUCT);
			String name = s == null ? null : s.getStringValue(PARAM_NAME);
			// The name check comes before the script runs, so a repurposed struct never opens
			// another setting's dropdown.
			if (!LAYOUT_SETTING_NAME.equals(name))
			{
				log.warn("[layout] struct {} is \"{}\", not \"{}\": the game has moved the setting, not switching",
						LAYOUT_STRUCT, name, LAYOUT_SETTING_NAME);
				return false;
			}
			c.runScript(DROPDOWN_OPEN_SCRIPT,
					7602203,
					7602216,
					7602210,
					7602212,
					7602218,
					7602315,
					7602176,
					s.getIntValue(PARAM_OPTIONS),
					s.getIntValue(PARAM_SETTING),
					LAYOUT_STRUCT);
			// Looked up in the same tick, right after the script runs.
			Widget option = findOption(c, label);
			if (option == null)
			{
				log.warn("[layout] the layout dropdown has no \"{}\" option to select: not switching", label);
				closeDropdown(c);
				return false;
			}
			// The option's index goes with the option list as the click target
			c.menuAction(option.getIndex(), 7602216,
					MenuAction.CC_OP, 1, -1, SELECT, option.getText());
			log.info("[layout] pressed \"{}\" (option child {})",
					Text.removeTags(option.getText()), option.getIndex());
			return true;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("GameLayoutSwitch.press", ex);
			return false;
		}
	}

	/** The dropdown's options are the dynamic children of the option list. */
	private static Widget findOption(Client c, String label)
	{
		Widget list = c.getWidget(7602216);
		Widget[] options = list == null ? null : list.getDynamicChildren();
		if (options == null)
		{
			return null;
		}
		for (Widget o : options)
		{
			if (o != null && o.getText() != null
					&& Text.removeTags(o.getText()).startsWith(label)
					&& canSelect(o))
			{
				return o;
			}
		}
		return null;
	}

	private static boolean canSelect(Widget w)
	{
		String[] actions = w.getActions();
		if (actions == null)
		{
			return false;
		}
		for (String a : actions)
		{
			if (SELECT.equals(a))
			{
				return true;
			}
		}
		return false;
	}

	private static void closeDropdown(Client c)
	{
		// Hide the dropdown rather than clicking anything
		Widget w = c.getWidget(7602210);
		if (w != null)
		{
			w.setHidden(true);
		}
	}

	private static void testCycle(Client c)
	{
		long now = System.currentTimeMillis();
		// testNextAt of 0 means no step has been scheduled yet.
		if (testStep == 0 && testNextAt == 0)
		{
			testNextAt = now + TEST_SETTLE_MS; // let the boot layout settle before the first press
		}
		// The test waits for any pending or awaited switch to finish, so its requests never
		// overlap a press.
		if (testStep == 3 || requested != null || awaiting != null || now < testNextAt)
		{
			return;
		}
		// Each step waits 3 s after the previous switch settles before checking or requesting
		// again.
		testNextAt = now + 3_000;
		switch (testStep)
		{
			case 0:
				log.info("[layout] TEST start: toplevel {}, resized={}, arrangement={}",
						c.getTopLevelInterfaceId(), c.isResized(),
						c.getVarbitValue(4607));
				// from modern we go to classic and back; from classic, to modern
				testStep = isShowing(c, MODERN) ? 1 : 2;
				request(testStep == 1 ? CLASSIC : MODERN);
				break;
			case 1:
				if (!isShowing(c, CLASSIC))
				{
					testDone(c, "RED", "the switch to Classic did not take");
					return;
				}
				testStep = 2;
				request(MODERN);
				break;
			default:
				testDone(c, isShowing(c, MODERN) ? "GREEN" : "RED",
						"ended on toplevel " + c.getTopLevelInterfaceId());
				break;
		}
	}

	private static void testDone(Client c, String verdict, String detail)
	{
		testStep = 3;
		log.info("[layout] VERDICT: {} ({}; resized={}, arrangement={})", verdict, detail,
				c.isResized(), c.getVarbitValue(4607));
	}
}
