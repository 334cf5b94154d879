/*
 * Stands in for the desktop client window. init() seeds two plugin settings and loads bundle
 * plugins. It then wires the optional diagnostics, mobile UI, HUD and Java bridges, and on the
 * Swing event thread puts the game client component into a plain Frame at the fixed game size.
 * show() notifies HeadlessLogin and queues the frame to become visible. The frame field is the
 * only state that changes, and the size, insets and graphics-configuration getters read it, with
 * fixed defaults while it is still null. init() must run before show(), whose Swing task
 * dereferences the frame without a null check.
 */
package net.runelite.client.ui;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.util.SystemInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.Constants;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ProfileManager;
import net.runelite.client.config.RuneLiteConfig;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.headless.ConfigProfileBridge;
import net.runelite.client.headless.DiagnosticsBridge;
import net.runelite.client.headless.HeadlessLogin;
import net.runelite.client.headless.HudVeneerBridge;
import net.runelite.client.headless.JavaBridge;
import net.runelite.client.headless.KrakenMobile;
import net.runelite.client.headless.MobileUiBridge;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.laf.RuneLiteLAF;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ClientUI for running headless: the client component sits in a plain Frame, and painting, focus and
 * cursor handling are no-ops.
 */
@Singleton
public class HeadlessClientUI extends ClientUI
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessClientUI.class);

	private final Client rsClient;
	private final ConfigManager configManager;
	private final ProfileManager profileManager;
	private final Provider<ClientThread> clientThreadProvider;
	private final PluginManager pluginManager;
	private final EventBus eventBus;

	/**
	 * Null until the Swing task in init() assigns it; the getters below fall back to fixed values
	 * while it is null.
	 */
	private Frame frame;

	@Inject
	HeadlessClientUI(RuneLiteConfig config, MouseManager mouseManager, Client client, ConfigManager configManager,
					 ProfileManager profileManager, Provider<ClientThread> clientThreadProvider, EventBus eventBus, PluginManager pluginManager,
					 @Named("safeMode") boolean safeMode, @Named("runelite.title") String title)
	{
		super(config, mouseManager, client, configManager, clientThreadProvider, eventBus, safeMode, title);
		this.rsClient = client;
		this.configManager = configManager;
		this.profileManager = profileManager;
		this.clientThreadProvider = clientThreadProvider;
		this.pluginManager = pluginManager;
		this.eventBus = eventBus;
	}

	@Override
	public void init() throws Exception
	{
		// keep these plugins off unless the user has already configured them
		for (String pluginKey : new String[]{"loottrackerplugin", "chatcommandsplugin"})
		{
			// A null value means the key was never set, so a stored choice, true or false, is left
			// alone; only missing keys get false.
			if (configManager.getConfiguration("runelite", pluginKey) == null)
			{
				configManager.setConfiguration("runelite", pluginKey, "false");
				log.info("[headless] privacy default: seeded {}=false (was unset)", pluginKey);
			}
		}

		// a verified bundle's plugins are loaded before the host starts plugins
		KrakenMobile.loadPlugins(pluginManager, rsClient);

		DiagnosticsBridge.init(pluginManager, rsClient);
		if (MobileUiBridge.isEnabled())
		{
			// Both bridges receive the ClientThread resolved from the provider at this point, not
			// the provider itself.
			MobileUiBridge.init(pluginManager, configManager, clientThreadProvider.get(), rsClient, eventBus);
			ConfigProfileBridge.init(configManager, profileManager, clientThreadProvider.get());
		}
		if (HudVeneerBridge.isEnabled())
		{
			eventBus.register(new HudVeneerBridge.BeforeRenderListener(rsClient));
		}
		if (JavaBridge.isEnabled())
		{
			JavaBridge.setClientThread(clientThreadProvider.get());
		}

		// invokeAndWait blocks until the frame is built, so frame is set when the log line below
		// reads it; an exception inside the task surfaces from init().
		SwingUtilities.invokeAndWait(() ->
		{
			setupLookAndFeel();

			frame = new Frame("RuneLite (headless)");
			frame.setLayout(new BorderLayout());
			// The cast requires the injected Client to be an AWT Component; otherwise it throws
			// ClassCastException inside the task.
			Component clientComponent = (Component) rsClient;
			// Size, minimum and preferred size all get the fixed game size so pack() below, which
			// works from preferred sizes, lays the component out at that size.
			clientComponent.setSize(Constants.GAME_FIXED_SIZE);
			clientComponent.setMinimumSize(Constants.GAME_FIXED_SIZE);
			clientComponent.setPreferredSize(Constants.GAME_FIXED_SIZE);
			frame.add(clientComponent, BorderLayout.CENTER);
			frame.setSize(Constants.GAME_FIXED_SIZE);
			// pack() resizes the frame to its preferred size, so the frame ends up as the game
			// size plus its insets rather than the plain size set just above.
			frame.pack();
		});

		log.info("[headless] init done: frame={} gc={} toolkit={}", frame, frame.getGraphicsConfiguration(), Toolkit.getDefaultToolkit().getClass().getName());
	}

	@Override
	public void show()
	{
		// Runs on the calling thread before the frame is queued to become visible; show() returns
		// without waiting for the frame to appear.
		HeadlessLogin.onPluginsStarted();

		SwingUtilities.invokeLater(() ->
		{
			frame.setVisible(true);
			log.info("[headless] show done: visible={} canvas={} displayable={}", frame.isVisible(), rsClient.getCanvas(), rsClient.getCanvas() != null && rsClient.getCanvas().isDisplayable());
		});
	}

	@Override
	public GraphicsConfiguration getGraphicsConfiguration()
	{
		if (frame != null)
		{
			return frame.getGraphicsConfiguration();
		}

		// no frame before init(): fall back to the default screen
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	@Override
	public Point getCanvasOffset()
	{
		return new Point(0, 0);
	}

	@Override
	public Insets getInsets()
	{
		return frame != null ? frame.getInsets() : new Insets(0, 0, 0, 0);
	}

	@Override
	public int getWidth()
	{
		// Before init() the fixed game width is reported; afterwards the frame's real width, which
		// includes its insets after pack().
		return frame != null ? frame.getWidth() : Constants.GAME_FIXED_SIZE.width;
	}

	@Override
	public int getHeight()
	{
		return frame != null ? frame.getHeight() : Constants.GAME_FIXED_SIZE.height;
	}

	@Override
	public void paintOverlays(Graphics2D graphics)
	{
		// no-op
	}

	@Override
	public void paint(Graphics graphics)
	{
		// no-op
	}

	/**
	 * Always true, so code that checks focus behaves as if the window were focused.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}

	@Override
	public void requestFocus()
	{
		// no-op
	}

	@Override
	public void forceFocus()
	{
		// no-op
	}

	@Override
	public void flashTaskbar()
	{
		// no-op -- nothing to flash
	}

	@Override
	public Cursor getCurrentCursor()
	{
		return Cursor.getDefaultCursor();
	}

	@Override
	public Cursor getDefaultCursor()
	{
		return Cursor.getDefaultCursor();
	}

	@Override
	public void setCursor(BufferedImage image, String name)
	{
		// no-op
	}

	@Override
	public void setCursor(Cursor cursor)
	{
		// no-op
	}

	@Override
	public void resetCursor()
	{
		// no-op
	}

	@Override
	void addNavigation(NavigationButton navBtn)
	{
		// only the mobile UI shows navigation buttons
		if (MobileUiBridge.isEnabled())
		{
			MobileUiBridge.registerNav(navBtn);
		}
	}

	@Override
	void removeNavigation(NavigationButton navBtn)
	{
		if (MobileUiBridge.isEnabled())
		{
			MobileUiBridge.unregisterNav(navBtn);
		}
	}

	@Override
	void openPanel(NavigationButton navBtn, boolean showSidebar)
	{
		// no-op
	}

	private static void setupLookAndFeel()
	{
		// Runs only on macOS when the Aqua class cannot be found; elsewhere FlatLaf is left as it
		// is.
		if (SystemInfo.isMacOS && !hasClass("com.apple.laf.AquaLookAndFeel"))
		{
			// Aqua isn't available: mark FlatLaf's Aqua step as already done
			try
			{
				// A null target is only valid for a static field; any failure here, such as a
				// missing or renamed field, lands in the catch below and is only logged.
				Field aquaLoaded = FlatLaf.class.getDeclaredField("aquaLoaded");
				aquaLoaded.setAccessible(true);
				aquaLoaded.setBoolean(null, true);
			}
			catch (ReflectiveOperationException | RuntimeException ex)
			{
				log.warn("[headless] can't skip FlatLaf's Aqua step", ex);
			}
		}

		// setup() reports failure by returning false; init() carries on either way.
		if (!RuneLiteLAF.setup())
		{
			log.warn("[headless] RuneLite look and feel not installed; side panels use Swing's default");
		}
	}

	private static boolean hasClass(String name)
	{
		try
		{
			// initialize is false, so the class is only located and its static initializer does
			// not run; a LinkageError also counts as absent.
			Class.forName(name, false, HeadlessClientUI.class.getClassLoader());
			return true;
		}
		catch (ClassNotFoundException | LinkageError ex)
		{
			return false;
		}
	}
}
