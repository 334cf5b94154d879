// Stand-in for the host client's window.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneLiteConfig;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.MouseManager;

/**
 * A window holding the game and, on the right, the open navigation panel.
 */
@Singleton
public class ClientUI
{
	private final Client client;
	private final String title;
	private final List<NavigationButton> navigation = new CopyOnWriteArrayList<>();
	private JFrame frame;
	private JPanel openPanel;
	private Cursor cursor = Cursor.getDefaultCursor();

	/**
	 * Only client, safeMode and title are used; the other injected arguments are ignored, while
	 * RuneLite's window uses its config, mouse manager, client thread and event bus.
	 */
	@Inject
	ClientUI(RuneLiteConfig config, MouseManager mouseManager, Client client, ConfigManager configManager,
		Provider<ClientThread> clientThreadProvider, EventBus eventBus, @Named("safeMode") boolean safeMode,
		@Named("runelite.title") String title)
	{
		this.client = client;
		this.title = safeMode ? title + " (safe mode)" : title;
	}

	/**
	 * Builds the window; must not run on the event thread.
	 */
	public void init() throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			frame = new JFrame(title);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add((Component) client, BorderLayout.CENTER);
			frame.pack();
		});
	}

	public void show()
	{
		SwingUtilities.invokeLater(() -> frame.setVisible(true));
	}

	public GraphicsConfiguration getGraphicsConfiguration()
	{
		return frame != null ? frame.getGraphicsConfiguration()
			: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	/**
	 * Where the game sits in the window's content.
	 */
	public Point getCanvasOffset()
	{
		return ((Component) client).getLocation();
	}

	public Insets getInsets()
	{
		return frame.getInsets();
	}

	public int getWidth()
	{
		return frame.getWidth();
	}

	public int getHeight()
	{
		return frame.getHeight();
	}

	/**
	 * The game draws the overlays itself; the window adds none.
	 */
	public void paintOverlays(Graphics2D graphics)
	{
	}

	public void paint(Graphics graphics)
	{
		frame.paint(graphics);
	}

	public boolean isFocused()
	{
		return frame.isFocused();
	}

	public void requestFocus()
	{
		frame.requestFocus();
	}

	public void forceFocus()
	{
		frame.toFront();
		frame.requestFocus();
	}

	public void flashTaskbar()
	{
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW))
		{
			Taskbar.getTaskbar().requestWindowUserAttention(frame);
		}
	}

	public Cursor getCurrentCursor()
	{
		return cursor;
	}

	public Cursor getDefaultCursor()
	{
		return Cursor.getDefaultCursor();
	}

	public void setCursor(BufferedImage image, String name)
	{
		setCursor(Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(0, 0), name));
	}

	public void setCursor(Cursor cursor)
	{
		this.cursor = cursor;
		((Component) client).setCursor(cursor);
	}

	public void resetCursor()
	{
		setCursor(getDefaultCursor());
	}

	void addNavigation(NavigationButton navBtn)
	{
		// The button is only kept in a list and no side-bar button appears, unlike RuneLite's
		// window, which adds one to its side bar.
		navigation.add(navBtn);
	}

	void removeNavigation(NavigationButton navBtn)
	{
		navigation.remove(navBtn);
		if (openPanel != null && openPanel == navBtn.getPanel())
		{
			openPanel(null, false);
		}
	}

	/**
	 * Shows the button's panel at the window's right (none for a null button or without the side bar).
	 */
	void openPanel(NavigationButton navBtn, boolean showSidebar)
	{
		if (openPanel != null)
		{
			frame.remove(openPanel);
		}
		openPanel = navBtn != null && showSidebar ? navBtn.getPanel() : null;
		if (openPanel != null)
		{
			frame.add(openPanel, BorderLayout.EAST);
		}
		frame.pack();
	}
}
