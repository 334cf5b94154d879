package net.runelite.client.headless;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.NavigationButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mobile shell's way into the client: config writes, plugin loading for the renderer starters,
 * the host's navigation panels drawn and tapped off-screen, a frame-rate cap, and world hops.
 *
 * <p>{@code -Drunelite.mobileui=true} to enable.
 */
public final class MobileUiBridge
{
	private static final Logger log = LoggerFactory.getLogger(MobileUiBridge.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.mobileui");

	private static final String UNAVAILABLE = "{\"ok\":false,\"error\":\"unavailable\"}";
	private static final String OK = "{\"ok\":true}";

	/** The logout button of the logout tab. */
	private static final int LOGOUT_BUTTON = 11927560;
	private static final long HOP_LOGOUT_NANOS = TimeUnit.SECONDS.toNanos(10);

	private static volatile PluginManager pluginManager;
	private static volatile ConfigManager configManager;
	private static volatile ClientThread clientThread;
	private static volatile Client client;

	private static final List<NavigationButton> navs = new CopyOnWriteArrayList<>();
	/** The open panel and its button; changed on the event thread only. */
	private static volatile NavigationButton openButton;
	private static volatile Component openPanel;
	private static final PanelClicks clicks = new PanelClicks();

	/** Read and written on the client thread only. */
	private static final PanelHopPrompt hopPrompt = new PanelHopPrompt();
	private static long hopDeadlineNanos;
	private static boolean hopPending;

	private static final HeatFrameCap frameCap = new HeatFrameCap();
	private static volatile int fpsCap;

	private MobileUiBridge()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	public static void init(PluginManager pm, ConfigManager cm, ClientThread ct, Client c, EventBus eventBus)
	{
		pluginManager = pm;
		configManager = cm;
		clientThread = ct;
		client = c;
		OverlayBridge.init(pm, ct);
		KrakenRepositories.init(pm, c);
	}

	// ---- config ----

	public static String setConfig(String group, String key, String value)
	{
		ConfigManager cm = configManager;
		if (cm == null)
		{
			return UNAVAILABLE;
		}
		cm.setConfiguration(group, key, value);
		return OK;
	}

	/** Writes and flushes at once; false before init. */
	public static boolean setConfigNow(String group, String key, String value)
	{
		ConfigManager cm = configManager;
		if (cm == null)
		{
			return false;
		}
		cm.setConfiguration(group, key, value);
		cm.sendConfig();
		return true;
	}

	/** The stored value, or null when unset or before init. */
	public static String getConfig(String group, String key)
	{
		ConfigManager cm = configManager;
		return cm == null ? null : cm.getConfiguration(group, key);
	}

	public static void flushConfigQueued()
	{
		ConfigManager cm = configManager;
		if (cm != null)
		{
			cm.sendConfig();
		}
	}

	// ---- plugins ----

	/** Loads the plugin class when it is not loaded yet, without enabling or starting it. */
	public static String loadPluginNoStart(String className)
	{
		if (pluginManager == null)
		{
			return UNAVAILABLE;
		}
		return onEdt("MobileUiBridge.loadPluginNoStart", () -> load(className) == null ? fail("load-failed") : OK);
	}

	/** Loads the plugin class if needed, enables it and starts it when it is not running. */
	public static String loadAndStartPlugin(String className)
	{
		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return UNAVAILABLE;
		}
		return onEdt("MobileUiBridge.loadAndStartPlugin", () ->
		{
			Plugin plugin = load(className);
			if (plugin == null)
			{
				return fail("load-failed");
			}
			pm.setPluginEnabled(plugin, true);
			if (!pm.isPluginActive(plugin))
			{
				pm.startPlugin(plugin);
			}
			return OK;
		});
	}

	/** The loaded plugins whose class name contains needle, with enabled and active. */
	public static String pluginDiag(String needle)
	{
		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return UNAVAILABLE;
		}
		StringBuilder sb = new StringBuilder("{\"ok\":true,\"plugins\":[");
		boolean first = true;
		for (Plugin p : pm.getPlugins())
		{
			String name = p.getClass().getName();
			if (!name.contains(needle))
			{
				continue;
			}
			sb.append(first ? "" : ",").append("{\"class\":").append(BridgeJson.quoted(name))
				.append(",\"enabled\":").append(pm.isPluginEnabled(p))
				.append(",\"active\":").append(pm.isPluginActive(p)).append('}');
			first = false;
		}
		return sb.append("]}").toString();
	}

	/**
	 * Opens the overlay bridge's view, rebuilds it once and answers whether the bridge resolved and
	 * how many overlays it lists. Runs on the client thread; the view stays open afterwards.
	 */
	public static String rlhdOverlaySelfTest()
	{
		boolean resolved = OverlayBridge.isAvailable();
		OverlayBridge.setUiOpen(true);
		OverlayBridge.tick(client);
		JsonObject snapshot = JsonParser.parseString(OverlayBridge.getOverlaysJson()).getAsJsonObject();
		int overlays = snapshot.has("overlays") ? snapshot.getAsJsonArray("overlays").size() : 0;
		return "{\"resolved\":" + resolved + ",\"overlays\":" + overlays + "}";
	}

	/** The loaded plugin of that class, loading it when needed; null when the manager loaded nothing. */
	private static Plugin load(String className) throws Exception
	{
		PluginManager pm = pluginManager;
		for (Plugin p : pm.getPlugins())
		{
			if (p.getClass().getName().equals(className))
			{
				return p;
			}
		}
		Class<?> type = Class.forName(className, false, MobileUiBridge.class.getClassLoader());
		List<Plugin> loaded = pm.loadPlugins(List.<Class<?>>of(type), null);
		if (loaded.isEmpty())
		{
			return null;
		}
		log.info("[mobileui] loaded plugin {}", className);
		return loaded.get(0);
	}

	// ---- navigation panels ----

	public static void registerNav(NavigationButton button)
	{
		navs.add(button);
	}

	public static void unregisterNav(NavigationButton button)
	{
		navs.remove(button);
		SwingUtilities.invokeLater(() ->
		{
			if (openButton == button)
			{
				closePanel();
			}
		});
	}

	/** The navigation buttons, each with its tooltip and whether it has a panel. */
	public static String navJson()
	{
		StringBuilder sb = new StringBuilder("{\"available\":").append(pluginManager != null).append(",\"buttons\":[");
		boolean first = true;
		for (NavigationButton b : navs)
		{
			sb.append(first ? "" : ",").append("{\"tooltip\":").append(BridgeJson.quoted(b.getTooltip()))
				.append(",\"hasPanel\":").append(b.getPanel() != null).append('}');
			first = false;
		}
		NavigationButton open = openButton;
		return sb.append("],\"open\":").append(BridgeJson.quoted(open == null ? null : open.getTooltip())).append('}').toString();
	}

	/** Makes the panel of the button with this tooltip the open one, laid out at width x height. */
	public static String openNav(String tooltip, int width, int height)
	{
		NavigationButton button = null;
		for (NavigationButton b : navs)
		{
			if (b.getTooltip() != null && b.getTooltip().equals(tooltip))
			{
				button = b;
				break;
			}
		}
		if (button == null)
		{
			return fail("no-such-nav");
		}
		Component panel = button.getPanel();
		if (panel == null)
		{
			return fail("no-panel");
		}
		NavigationButton chosen = button;
		return onEdt("MobileUiBridge.openNav", () ->
		{
			if (openButton != chosen)
			{
				closePanel();
			}
			openButton = chosen;
			openPanel = panel;
			// Made displayable as a shown side panel is, so a panel that fills itself in addNotify
			// does so, and Swing lays it out on validate.
			if (!panel.isDisplayable())
			{
				panel.addNotify();
			}
			panel.setSize(width, height);
			panel.validate();
			return OK;
		});
	}

	/** The open panel painted at its size, or null when none is open. */
	public static BufferedImage panelFrame()
	{
		try
		{
			return onEdt(() ->
			{
				Component panel = openPanel;
				if (panel == null || panel.getWidth() <= 0 || panel.getHeight() <= 0)
				{
					return null;
				}
				// Taps may have changed the panel since the last frame.
				panel.validate();
				BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = image.createGraphics();
				try
				{
					panel.paint(g);
				}
				finally
				{
					g.dispose();
				}
				return image;
			});
		}
		catch (Throwable t)
		{
			BridgeFaults.note("MobileUiBridge.panelFrame", t);
			return null;
		}
	}

	/** A press, release and click at x,y of the open panel, with the run's click count. */
	public static String panelTap(int x, int y)
	{
		return onEdt("MobileUiBridge.panelTap", () ->
		{
			Component panel = openPanel;
			if (panel == null)
			{
				return fail("no-panel");
			}
			Component deepest = SwingUtilities.getDeepestComponentAt(panel, x, y);
			if (deepest == null)
			{
				return fail("outside");
			}
			Component target = PanelClicks.target(deepest);
			long now = System.nanoTime();
			int count = clicks.count(target, now);
			java.awt.Point p = SwingUtilities.convertPoint(panel, x, y, target);
			long when = System.currentTimeMillis();
			// The panel is in no window, so the point on screen is given as the panel's point.
			target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON1_DOWN_MASK,
				p.x, p.y, x, y, count, false, MouseEvent.BUTTON1));
			target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, when, 0,
				p.x, p.y, x, y, count, false, MouseEvent.BUTTON1));
			target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED, when, 0,
				p.x, p.y, x, y, count, false, MouseEvent.BUTTON1));
			return "{\"ok\":true,\"clicks\":" + count + "}";
		});
	}

	/** Runs on the event thread. */
	private static void closePanel()
	{
		Component panel = openPanel;
		if (panel != null && panel.getParent() == null && panel.isDisplayable())
		{
			panel.removeNotify();
		}
		if (openButton != null)
		{
			log.info("[mobileui] closed panel {}", openButton.getTooltip());
		}
		openButton = null;
		openPanel = null;
		clicks.reset();
	}

	// ---- per frame ----

	/** Called each frame on the client thread. */
	public static void tick(Client c)
	{
		OverlayBridge.tick(c);

		// Asked every frame so a prompt already up when a panel opens does not close it.
		if (hopPrompt.justOpened(c) && openPanel != null)
		{
			log.info("[mobileui] world-switch prompt shown: closing the open panel");
			SwingUtilities.invokeLater(MobileUiBridge::closePanel);
		}

		if (hopPending)
		{
			if (c.getGameState() == GameState.LOGIN_SCREEN)
			{
				hopPending = false;
			}
			else if (System.nanoTime() - hopDeadlineNanos > 0)
			{
				hopPending = false;
				log.warn("[mobileui] world hop: the login screen was not reached within 10 s");
				HeadlessLogin.cancelWorldHop();
			}
		}

		frameCap.run();
	}

	/** Caps the frame rate; 0 or less removes the cap. */
	public static void setFpsCap(int fps)
	{
		fpsCap = Math.max(0, fps);
		frameCap.setFps(fps);
		log.info("[mobileui] frame-rate cap {}", fpsCap > 0 ? fpsCap + " fps" : "off");
	}

	/** The frame-rate cap, 0 for none. */
	public static int fpsCap()
	{
		return fpsCap;
	}

	// ---- world hop ----

	/** Arms the relog into the world, then logs out through the logout button. */
	public static String hopWorld(int id, String address, boolean members)
	{
		ClientThread ct = clientThread;
		Client c = client;
		if (ct == null || c == null)
		{
			return UNAVAILABLE;
		}
		ct.invokeLater(() ->
		{
			HeadlessLogin.requestWorldHop(id, address, members);
			hopDeadlineNanos = System.nanoTime() + HOP_LOGOUT_NANOS;
			hopPending = true;
			c.menuAction(-1, LOGOUT_BUTTON, MenuAction.CC_OP, 1, -1, "Logout", "");
			log.info("[mobileui] world hop to W{}: logging out", id);
		});
		return OK;
	}

	/** Reports a reconnect for the given seconds without dropping the connection. */
	public static void simulateReconnect(int seconds)
	{
		HeadlessLogin.startSimulatedReconnect(seconds);
	}

	// ---- helpers ----

	private static String fail(String error)
	{
		return "{\"ok\":false,\"error\":" + BridgeJson.quoted(error) + "}";
	}

	private static <T> T onEdt(Callable<T> body) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(body);
		if (SwingUtilities.isEventDispatchThread())
		{
			task.run();
		}
		else
		{
			SwingUtilities.invokeAndWait(task);
		}
		try
		{
			return task.get();
		}
		catch (ExecutionException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			throw cause instanceof Exception ? (Exception) cause : e;
		}
	}

	/** Runs the body on the event thread; a missing class answers no-such-plugin, other faults are noted. */
	private static String onEdt(String site, Callable<String> body)
	{
		try
		{
			return onEdt(body);
		}
		catch (ClassNotFoundException e)
		{
			return fail("no-such-plugin");
		}
		catch (Throwable t)
		{
			BridgeFaults.note(site, t);
			return fail(t.toString());
		}
	}
}
