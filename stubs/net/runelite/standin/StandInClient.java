// Stand-in for the game client the host runs: an AWT container with a Canvas, a game loop on the thread
// "Client", and plain login, welcome, logout, layout and widget behaviour worked out from the scenario state.
package net.runelite.standin;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.HashTable;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Skill;
import net.runelite.api.StructComposition;
import net.runelite.api.WidgetNode;
import net.runelite.api.World;
import net.runelite.api.WorldView;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.headless.HeadlessSeams;
import net.runelite.client.ui.overlay.OverlayRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StandInClient extends Container implements Client
{
	private static final Logger log = LoggerFactory.getLogger(StandInClient.class);

	static final int BASE_W = 765;
	static final int BASE_H = 503;
	// Login screen buttons, centred on these points of the 765x503 base layout.
	private static final int BUTTON_W = 150;
	private static final int BUTTON_H = 40;
	private static final int[] PLAY_NOW = {382, 248};
	private static final int[] ACCEPT = {302, 312};
	private static final int[] TRY_AGAIN = {382, 277};
	static final int WELCOME_WIDGET = 24772680;
	static final int LOGOUT_BUTTON = 11927560;
	static final int CHATBOX = 10747997;
	private static final int SCRIPT_DROPDOWN = 4568;
	private static final int SCRIPT_ZOOM = 42;
	private static final int VARBIT_ARRANGEMENT = 4607;
	private static final int VARC_ZOOM = 74;
	private static final String[] LAYOUTS = {"Fixed - Classic", "Resizable - Classic", "Resizable - Modern"};
	private static final long LOGIN_MS = 1000;
	private static final long RECONNECT_MS = 1000;
	private static final long TICK_MS = 600;
	private static final int FPS = 50;
	private static final int ENTRY_H = 15;
	private static final int MENU_TOP = 19;

	private final EventBus eventBus;
	private final ClientThread clientThread;
	private final Provider<OverlayRenderer> overlays;
	private final Scenario scenario;
	private final Canvas canvas;
	private final ConcurrentLinkedQueue<Runnable> input = new ConcurrentLinkedQueue<>();

	private volatile GameState gameState = GameState.STARTING;
	private volatile int loginIndex;
	private volatile String username = "";
	private volatile String password = "";
	private volatile int world;
	private volatile boolean gpu;
	private volatile boolean resized;
	private volatile boolean welcome;
	private volatile boolean unlockedFps;
	private volatile int unlockedFpsTarget;
	private volatile int gameCycle;
	private volatile int tickCount;
	private volatile int fps;
	private long stateAt;
	private long loginAt;
	private long lastTick;
	private final Set<Scenario.EventDef> fired = new HashSet<>();

	private final Map<Integer, Integer> varbits = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> varps = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> varcs = new ConcurrentHashMap<>();
	private final Map<Skill, Scenario.Level> skills = new ConcurrentHashMap<>();
	private final StandInParts.StandInPlayer localPlayer;
	private final StandInParts.StandInWorldView worldView = new StandInParts.StandInWorldView();
	private final List<MessageNode> messages = new CopyOnWriteArrayList<>();
	private final MenuEntry[] menuEntries;
	private final Map<Integer, StandInWidget> widgets = new LinkedHashMap<>();
	private final List<StandInWidget> roots = new ArrayList<>();
	private final List<WidgetNode> openInterfaces = new ArrayList<>();

	private volatile boolean menuOpen;
	private volatile int menuX;
	private volatile int menuY;
	private volatile int menuWidth;
	private volatile int menuHeight;
	private volatile int mouseX = -1;
	private volatile int mouseY = -1;
	// The open settings dropdown: its option list and the container hidden on close.
	private int dropdownList = -1;
	private int dropdownContainer = -1;

	private volatile StandInParts.Buffer buffer;
	private Thread loop;

	@Inject
	public StandInClient(EventBus eventBus, ClientThread clientThread, Provider<OverlayRenderer> overlays)
	{
		this.eventBus = eventBus;
		this.clientThread = clientThread;
		this.overlays = overlays;
		this.scenario = Scenario.load(System.getProperty("standin.scenario"));

		Scenario s = scenario;
		loginIndex = s.loginIndex;
		world = s.world;
		resized = s.resized;
		varbits.putAll(s.varbits);
		varps.putAll(s.varps);
		varcs.putAll(s.varcs);
		for (Map.Entry<String, Scenario.Level> e : s.skills.entrySet())
		{
			skills.put(Skill.valueOf(e.getKey()), e.getValue());
		}
		localPlayer = s.localPlayer == null ? null : new StandInParts.StandInPlayer(s.localPlayer);
		if (localPlayer != null)
		{
			worldView.players.add(localPlayer);
		}
		for (Scenario.ActorDef d : s.players)
		{
			worldView.players.add(new StandInParts.StandInPlayer(d));
		}
		for (Scenario.ActorDef d : s.npcs)
		{
			worldView.npcs.add(new StandInParts.StandInNpc(d));
		}
		linkInteracting();
		for (Scenario.MessageDef m : s.messages)
		{
			messages.add(new StandInParts.StandInMessage(m.type == null ? ChatMessageType.GAMEMESSAGE
				: ChatMessageType.valueOf(m.type), m.name, m.value, now()));
		}
		menuEntries = StandInParts.StandInMenuEntry.entries(s.menuEntries);
		for (Scenario.WidgetDef d : s.widgets)
		{
			addWidget(d, null);
		}
		if (!widgets.containsKey(WELCOME_WIDGET))
		{
			// The welcome screen always has its play button: a centred box when the scenario has none.
			Scenario.WidgetDef d = new Scenario.WidgetDef();
			d.id = WELCOME_WIDGET;
			d.type = 3;
			d.xMode = 1;
			d.yMode = 1;
			d.y = 80;
			d.width = 200;
			d.height = 60;
			d.text = "Click here to play";
			d.textColor = 0xc02020;
			d.filled = true;
			addWidget(d, null);
		}
		widgets.get(WELCOME_WIDGET).setHidden(true);
		for (int group : s.interfaces)
		{
			openInterfaces.add(new StandInParts.StandInNode(group));
		}

		canvas = new Canvas()
		{
			@Override
			public void paint(Graphics g)
			{
				StandInParts.Buffer b = buffer;
				if (b != null)
				{
					g.drawImage(b.image, 0, 0, null);
				}
			}

			@Override
			public void update(Graphics g)
			{
				paint(g);
			}
		};
		canvas.setFocusable(true);
		canvas.setBackground(Color.BLACK);
		canvas.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				int x = e.getX();
				int y = e.getY();
				boolean right = e.getButton() == MouseEvent.BUTTON3;
				input.add(() -> press(x, y, right));
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				mouseX = -1;
				mouseY = -1;
			}
		});
		canvas.addMouseMotionListener(new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				mouseX = e.getX();
				mouseY = e.getY();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				mouseX = e.getX();
				mouseY = e.getY();
			}
		});
		canvas.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					input.add(StandInClient.this::enter);
				}
			}
		});
		setLayout(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
		log.info("[standin] scenario {}: login index {}, world {}, {} widgets, {} players, {} npcs",
			System.getProperty("standin.scenario"), loginIndex, world, widgets.size(),
			worldView.players.size(), worldView.npcs.size());
	}

	private void addWidget(Scenario.WidgetDef d, StandInWidget parent)
	{
		StandInWidget p = parent != null ? parent : d.parent == null ? null : widgets.get(d.parent);
		StandInWidget w = StandInWidget.of(this, d, p);
		widgets.put(d.id, w);
		if (p == null)
		{
			roots.add(w);
		}
		else
		{
			p.staticChildren.add(w);
		}
		if (d.children != null)
		{
			for (Scenario.WidgetDef c : d.children)
			{
				addWidget(c, w);
			}
		}
	}

	private void linkInteracting()
	{
		List<StandInParts.StandInActor> all = new ArrayList<>();
		for (Player p : worldView.players)
		{
			all.add((StandInParts.StandInActor) p);
		}
		for (NPC n : worldView.npcs)
		{
			all.add((StandInParts.StandInActor) n);
		}
		for (StandInParts.StandInActor a : all)
		{
			String ref = a.def.interacting;
			if (ref == null)
			{
				continue;
			}
			if (ref.equals("local"))
			{
				a.interacting = localPlayer;
				continue;
			}
			String[] parts = ref.split(":", 2);
			int i = Integer.parseInt(parts[1]);
			a.interacting = parts[0].equals("npc") ? worldView.npcs.get(i)
				: worldView.players.get(i + (localPlayer != null ? 1 : 0));
		}
	}

	private static int now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Starts the game loop on its own thread, named "Client". */
	public void startLoop()
	{
		loop = new Thread(this::run, "Client");
		loop.setDaemon(true);
		loop.start();
	}

	/** A renderer stand-in switches the GPU mode on while it is started. */
	public void setGpu(boolean on)
	{
		gpu = on;
	}

	private void run()
	{
		setState(GameState.LOGIN_SCREEN);
		long next = System.nanoTime();
		long second = System.currentTimeMillis();
		int frames = 0;
		int failures = 0;
		while (!Thread.currentThread().isInterrupted())
		{
			try
			{
				frame();
			}
			catch (RuntimeException e)
			{
				if (failures++ < 5 || failures % 500 == 0)
				{
					log.warn("[standin] frame {} failed ({} so far)", gameCycle, failures, e);
				}
			}
			frames++;
			long ms = System.currentTimeMillis();
			if (ms - second >= 1000)
			{
				fps = frames;
				frames = 0;
				second = ms;
			}
			int target = unlockedFps ? unlockedFpsTarget : FPS;
			if (target > 0)
			{
				next += TimeUnit.SECONDS.toNanos(1) / target;
				long wait = next - System.nanoTime();
				if (wait > 0)
				{
					LockSupport.parkNanos(wait);
				}
				else
				{
					// Running behind: start the pacing again from now.
					next = System.nanoTime();
				}
			}
			else
			{
				Thread.yield();
				next = System.nanoTime();
			}
		}
	}

	/** One frame in the order the host draws it. */
	private void frame()
	{
		long ms = System.currentTimeMillis();
		gameCycle++;
		if (gameState == GameState.LOGGED_IN && ms - lastTick >= TICK_MS)
		{
			tickCount++;
			lastTick = ms;
		}
		advance(ms);
		for (Runnable r; (r = input.poll()) != null; )
		{
			r.run();
		}
		fitBuffer();
		clientThread.runQueued();
		eventBus.post(new BeforeRender());

		StandInParts.Buffer b = buffer;
		Graphics2D g = b.image.createGraphics();
		try
		{
			paint(g, b.getWidth(), b.getHeight());
			HeadlessSeams.draw(this, g);
			if (sceneShown())
			{
				HeadlessSeams.drawScene(this);
			}
			overlays.get().render(g);
		}
		finally
		{
			g.dispose();
		}
		HeadlessSeams.postComposite(this, b);
		Graphics cg = canvas.getGraphics();
		if (cg != null)
		{
			cg.drawImage(b.image, 0, 0, null);
			cg.dispose();
		}
	}

	/** Timed steps: logging in, a dropped connection and the scenario's events. */
	private void advance(long ms)
	{
		if (gameState == GameState.LOGGING_IN && ms - stateAt >= LOGIN_MS)
		{
			loginAt = ms;
			lastTick = ms;
			setWelcome(true);
			setState(GameState.LOGGED_IN);
		}
		else if (gameState == GameState.CONNECTION_LOST && ms - stateAt >= RECONNECT_MS)
		{
			loginIndex = 9;
			setState(GameState.LOGIN_SCREEN);
		}
		if (gameState == GameState.LOGGED_IN)
		{
			for (Scenario.EventDef e : scenario.events)
			{
				if (!fired.contains(e) && ms - loginAt >= e.afterLoginMs && "connectionLost".equals(e.type))
				{
					fired.add(e);
					leaveGame();
					setState(GameState.CONNECTION_LOST);
				}
			}
		}
	}

	private void setState(GameState state)
	{
		stateAt = System.currentTimeMillis();
		gameState = state;
		log.info("[standin] game state {} (login index {}, world {})", state, loginIndex, world);
	}

	private void setWelcome(boolean on)
	{
		welcome = on;
		widgets.get(WELCOME_WIDGET).setHidden(!on);
	}

	private void leaveGame()
	{
		setWelcome(false);
		menuOpen = false;
	}

	private void logout()
	{
		leaveGame();
		loginIndex = 10;
		setState(GameState.LOGIN_SCREEN);
	}

	private boolean sceneShown()
	{
		return gameState == GameState.LOGGED_IN && !welcome;
	}

	/** A new buffer and a new layout whenever the canvas changes size. */
	private void fitBuffer()
	{
		int w = Math.max(1, canvas.getWidth());
		int h = Math.max(1, canvas.getHeight());
		StandInParts.Buffer b = buffer;
		if (b == null || b.getWidth() != w || b.getHeight() != h)
		{
			buffer = new StandInParts.Buffer(w, h);
			for (StandInWidget r : roots)
			{
				r.revalidate();
			}
		}
	}

	// ---- input ----

	private Rectangle button(int[] at)
	{
		int cw = getCanvasWidth();
		int ch = getCanvasHeight();
		int w = BUTTON_W * cw / BASE_W;
		int h = BUTTON_H * ch / BASE_H;
		return new Rectangle(at[0] * cw / BASE_W - w / 2, at[1] * ch / BASE_H - h / 2, w, h);
	}

	private void press(int x, int y, boolean right)
	{
		mouseX = x;
		mouseY = y;
		if (gameState == GameState.LOGIN_SCREEN && !right)
		{
			if (loginIndex == 10 && button(PLAY_NOW).contains(x, y))
			{
				setState(GameState.LOGGING_IN);
			}
			else if (loginIndex == 12 && button(ACCEPT).contains(x, y))
			{
				setLoginIndex(10);
			}
			else if (loginIndex == 9 && button(TRY_AGAIN).contains(x, y))
			{
				setLoginIndex(10);
			}
			return;
		}
		if (gameState != GameState.LOGGED_IN)
		{
			return;
		}
		if (welcome)
		{
			// The button answers where it is painted, also when a hidden parent keeps the widget from showing.
			if (!right && widgets.get(WELCOME_WIDGET).getBounds().contains(x, y))
			{
				setWelcome(false);
				log.info("[standin] welcome screen dismissed");
			}
			return;
		}
		if (menuOpen)
		{
			menuOpen = false;
			int row = (y - menuY - MENU_TOP) / ENTRY_H;
			if (!right && x >= menuX && x < menuX + menuWidth && y >= menuY + MENU_TOP && row < menuEntries.length)
			{
				// Rows list the top of the stack first.
				MenuEntry e = menuEntries[menuEntries.length - 1 - row];
				menuAction(e.getParam0(), e.getParam1(), e.getType(), e.getIdentifier(), e.getItemId(),
					e.getOption(), e.getTarget());
			}
			return;
		}
		if (right)
		{
			openMenu(x, y);
			return;
		}
		StandInWidget hit = null;
		for (StandInWidget w : shownWidgets())
		{
			String[] a = w.getActions();
			if (w.contains(x, y) && a != null && a.length > 0 && a[0] != null)
			{
				hit = w;
			}
		}
		if (hit != null)
		{
			boolean dynamic = hit.parent != null && hit.parent.dynamicChildren().contains(hit);
			menuAction(dynamic ? hit.getIndex() : -1, hit.id, MenuAction.CC_OP, 1, -1, hit.getActions()[0],
				hit.getText());
		}
	}

	private void openMenu(int x, int y)
	{
		if (menuEntries.length == 0)
		{
			return;
		}
		int longest = 12;
		for (MenuEntry e : menuEntries)
		{
			longest = Math.max(longest, (e.getOption() + " " + e.getTarget()).length());
		}
		menuWidth = 8 + 7 * longest;
		menuHeight = MENU_TOP + ENTRY_H * menuEntries.length;
		menuX = Math.max(0, Math.min(x - menuWidth / 2, getCanvasWidth() - menuWidth));
		menuY = Math.max(0, Math.min(y, getCanvasHeight() - menuHeight));
		menuOpen = true;
	}

	private void enter()
	{
		if (gameState != GameState.LOGIN_SCREEN)
		{
			return;
		}
		if (loginIndex == 0)
		{
			setLoginIndex(2);
		}
		else if (loginIndex == 2 && !username.isEmpty() && !password.isEmpty())
		{
			setState(GameState.LOGGING_IN);
		}
	}

	private void setLoginIndex(int index)
	{
		loginIndex = index;
		log.info("[standin] login index {}", index);
	}

	// ---- painting ----

	private void paint(Graphics2D g, int w, int h)
	{
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		GameState state = gameState;
		if (state == GameState.LOGIN_SCREEN)
		{
			paintLogin(g, w);
		}
		else if (state == GameState.LOGGED_IN && welcome)
		{
			g.setColor(new Color(0x3a2f1f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.WHITE);
			g.drawString("Welcome", w / 2 - 24, h / 4);
			paintWidget(g, widgets.get(WELCOME_WIDGET));
		}
		else if (state == GameState.LOGGED_IN)
		{
			paintScene(g, w, h);
			for (StandInWidget r : roots)
			{
				paintWidget(g, r);
			}
			paintChat(g);
			paintMenu(g);
		}
		else
		{
			g.setColor(Color.WHITE);
			g.drawString(state == GameState.LOGGING_IN ? "Connecting to server..."
				: state == GameState.CONNECTION_LOST ? "Connection lost. Please wait..." : "Loading...", 20, h / 2);
		}
	}

	private void paintLogin(Graphics2D g, int w)
	{
		g.setColor(Color.YELLOW);
		g.drawString("Login screen " + loginIndex + " - world " + world, 20, 24);
		switch (loginIndex)
		{
			case 10:
				paintButton(g, PLAY_NOW, "Play Now");
				break;
			case 12:
				g.drawString("Terms of use: accept to continue", 20, 60);
				paintButton(g, ACCEPT, "Accept");
				break;
			case 0:
				g.drawString("Existing user: press Enter", 20, 60);
				break;
			case 2:
				g.drawString("Username: " + username, 20, 60);
				g.drawString("Password: " + "*".repeat(password.length()), 20, 80);
				g.drawString("Press Enter to log in", 20, 100);
				break;
			case 9:
				g.drawString("Connection lost", 20, 60);
				paintButton(g, TRY_AGAIN, "Try again");
				break;
			default:
				break;
		}
	}

	private void paintButton(Graphics2D g, int[] at, String label)
	{
		Rectangle r = button(at);
		g.setColor(new Color(0x404040));
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(Color.WHITE);
		g.drawRect(r.x, r.y, r.width, r.height);
		g.drawString(label, r.x + 8, r.y + r.height / 2 + 4);
	}

	private void paintScene(Graphics2D g, int w, int h)
	{
		g.setColor(new Color(0x2f4f2f));
		g.fillRect(0, 0, w, h);
		if (localPlayer == null)
		{
			return;
		}
		int cx = w / 2;
		int cy = h / 2;
		int px = localPlayer.def.x;
		int py = localPlayer.def.y;
		for (NPC n : worldView.npcs)
		{
			paintActor(g, (StandInParts.StandInActor) n, cx + (((StandInParts.StandInActor) n).def.x - px) * 8,
				cy - (((StandInParts.StandInActor) n).def.y - py) * 8, Color.YELLOW);
		}
		for (Player p : worldView.players)
		{
			StandInParts.StandInActor a = (StandInParts.StandInActor) p;
			paintActor(g, a, cx + (a.def.x - px) * 8, cy - (a.def.y - py) * 8, Color.WHITE);
		}
	}

	private static void paintActor(Graphics2D g, StandInParts.StandInActor a, int x, int y, Color c)
	{
		g.setColor(c);
		g.fillOval(x - 3, y - 3, 7, 7);
		if (a.getName() != null)
		{
			g.drawString(a.getName(), x + 5, y - 5);
		}
	}

	/** Shown widgets in paint order (a parent before its children). */
	private List<StandInWidget> shownWidgets()
	{
		List<StandInWidget> out = new ArrayList<>();
		for (StandInWidget r : roots)
		{
			collect(r, out);
		}
		return out;
	}

	private static void collect(StandInWidget w, List<StandInWidget> out)
	{
		if (w == null || w.isSelfHidden())
		{
			return;
		}
		out.add(w);
		for (StandInWidget c : w.staticChildren)
		{
			collect(c, out);
		}
		for (StandInWidget c : w.dynamicChildren())
		{
			collect(c, out);
		}
	}

	private void paintWidget(Graphics2D g, StandInWidget root)
	{
		List<StandInWidget> list = new ArrayList<>();
		collect(root, list);
		for (StandInWidget w : list)
		{
			Rectangle b = w.getBounds();
			int alpha = 255 - Math.max(0, Math.min(255, w.getOpacity()));
			g.setColor(new Color(w.getTextColor() >> 16 & 0xff, w.getTextColor() >> 8 & 0xff, w.getTextColor() & 0xff, alpha));
			if (w.getType() == 3 && w.isFilled())
			{
				g.fillRect(b.x, b.y, b.width, b.height);
			}
			else if (w.getType() == 3)
			{
				g.drawRect(b.x, b.y, b.width - 1, b.height - 1);
			}
			else if (w.getType() != 4)
			{
				g.setColor(Color.DARK_GRAY);
				g.drawRect(b.x, b.y, b.width - 1, b.height - 1);
			}
			if (w.getText() != null)
			{
				g.setColor(w.getType() == 4 ? g.getColor() : Color.WHITE);
				g.drawString(w.getText().replaceAll("<[^>]*>", ""), b.x + 4, b.y + Math.min(b.height, 16) - 3);
			}
		}
	}

	private void paintChat(Graphics2D g)
	{
		StandInWidget chat = widgets.get(CHATBOX);
		if (chat == null || chat.isHidden())
		{
			return;
		}
		Rectangle b = chat.getBounds();
		int rows = Math.max(0, (b.height - 8) / 14);
		int from = Math.max(0, messages.size() - rows);
		g.setColor(Color.WHITE);
		for (int i = from, y = b.y + 16; i < messages.size(); i++, y += 14)
		{
			MessageNode m = messages.get(i);
			String name = m.getName() == null || m.getName().isEmpty() ? "" : m.getName() + ": ";
			g.drawString(name + m.getValue(), b.x + 6, y);
		}
	}

	private void paintMenu(Graphics2D g)
	{
		if (!menuOpen)
		{
			return;
		}
		g.setColor(new Color(0x5d5447));
		g.fillRect(menuX, menuY, menuWidth, menuHeight);
		g.setColor(Color.WHITE);
		g.drawString("Choose Option", menuX + 4, menuY + 14);
		for (int row = 0; row < menuEntries.length; row++)
		{
			MenuEntry e = menuEntries[menuEntries.length - 1 - row];
			g.drawString(e.getOption() + " " + (e.getTarget() == null ? "" : e.getTarget().replaceAll("<[^>]*>", "")),
				menuX + 4, menuY + MENU_TOP + ENTRY_H * row + 12);
		}
	}

	// ---- the game API ----

	@Override
	public Canvas getCanvas()
	{
		return canvas;
	}

	@Override
	public int getCanvasWidth()
	{
		return canvas.getWidth();
	}

	@Override
	public int getCanvasHeight()
	{
		return canvas.getHeight();
	}

	/**
	 * The viewport here is the whole canvas at offset 0,0 in every layout. In the game's fixed
	 * layout the viewport is only part of the canvas and sits at an offset inside it.
	 */
	@Override
	public int getViewportXOffset()
	{
		return 0;
	}

	@Override
	public int getViewportYOffset()
	{
		return 0;
	}

	@Override
	public int getViewportWidth()
	{
		return getCanvasWidth();
	}

	@Override
	public int getViewportHeight()
	{
		return getCanvasHeight();
	}

	@Override
	public GameState getGameState()
	{
		return gameState;
	}

	@Override
	public int getLoginIndex()
	{
		return loginIndex;
	}

	@Override
	public String getLauncherDisplayName()
	{
		return scenario.displayName;
	}

	@Override
	public void setUsername(String username)
	{
		this.username = username == null ? "" : username;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password == null ? "" : password;
	}

	@Override
	public int getRevision()
	{
		return scenario.revision;
	}

	@Override
	public int getWorld()
	{
		return world;
	}

	@Override
	public World createWorld()
	{
		return new StandInParts.StandInWorld();
	}

	@Override
	public void changeWorld(World world)
	{
		this.world = ((StandInParts.StandInWorld) world).id;
		log.info("[standin] world {}", this.world);
	}

	@Override
	public int getFPS()
	{
		return fps;
	}

	@Override
	public int getGameCycle()
	{
		return gameCycle;
	}

	@Override
	public int getTickCount()
	{
		return tickCount;
	}

	@Override
	public void setUnlockedFps(boolean unlock)
	{
		unlockedFps = unlock;
	}

	@Override
	public void setUnlockedFpsTarget(int fps)
	{
		unlockedFpsTarget = fps;
	}

	@Override
	public boolean isGpu()
	{
		return gpu;
	}

	@Override
	public MainBufferProvider getBufferProvider()
	{
		return buffer;
	}

	@Override
	public boolean isResized()
	{
		return resized;
	}

	@Override
	public int getCameraYaw()
	{
		return scenario.cameraYaw;
	}

	@Override
	public int getEnergy()
	{
		return scenario.runEnergy;
	}

	@Override
	public int getBoostedSkillLevel(Skill skill)
	{
		Scenario.Level l = skills.get(skill);
		return l == null ? 0 : l.boosted;
	}

	@Override
	public int getRealSkillLevel(Skill skill)
	{
		Scenario.Level l = skills.get(skill);
		return l == null ? 0 : l.real;
	}

	@Override
	public int getVarbitValue(int varbit)
	{
		return varbits.getOrDefault(varbit, 0);
	}

	@Override
	public int getVarpValue(int varp)
	{
		return varps.getOrDefault(varp, 0);
	}

	@Override
	public int getVarcIntValue(int varc)
	{
		return varcs.getOrDefault(varc, 0);
	}

	@Override
	public Player getLocalPlayer()
	{
		return gameState == GameState.LOGGED_IN ? localPlayer : null;
	}

	@Override
	public WorldView getTopLevelWorldView()
	{
		return gameState == GameState.LOGGED_IN ? worldView : null;
	}

	@Override
	public Iterable<MessageNode> getMessages()
	{
		return messages;
	}

	/**
	 * The sender argument is ignored, and no ChatMessage event is posted. The game client posts
	 * ChatMessage for each message added this way.
	 */
	@Override
	public MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender)
	{
		MessageNode m = new StandInParts.StandInMessage(type, name, message, now());
		messages.add(m);
		return m;
	}

	@Override
	public Widget getWidget(int id)
	{
		return widgets.get(id);
	}

	@Override
	public int getTopLevelInterfaceId()
	{
		return scenario.topLevelInterface;
	}

	/**
	 * Each call wraps the scenario's interface list, which never changes here. The game's
	 * component table follows interfaces as they open and close.
	 */
	@Override
	public HashTable<WidgetNode> getComponentTable()
	{
		return new StandInParts.Table<>(openInterfaces);
	}

	@Override
	public StructComposition getStructComposition(int id)
	{
		Map<Integer, Object> params = scenario.structs.get(id);
		return params == null ? null : new StandInParts.StandInStruct(params);
	}

	/**
	 * Only the zoom script and the settings dropdown script are acted on, and every other script
	 * id is ignored. The game runs any client script it is given.
	 */
	@Override
	public void runScript(Object... args)
	{
		int script = (Integer) args[0];
		if (script == SCRIPT_ZOOM)
		{
			varcs.put(VARC_ZOOM, (Integer) args[1]);
		}
		else if (script == SCRIPT_DROPDOWN)
		{
			openDropdown((Integer) args[2], (Integer) args[3]);
		}
	}

	/** Fills the option list with the layouts and shows its container. */
	private void openDropdown(int listId, int containerId)
	{
		StandInWidget list = widgets.get(listId);
		StandInWidget container = widgets.get(containerId);
		if (list == null)
		{
			log.info("[standin] dropdown list {} is not in the scenario", listId);
			return;
		}
		list.dynamicChildren().clear();
		for (String label : LAYOUTS)
		{
			Widget o = list.createChild(-1, 4);
			((StandInWidget) o).setText(label).setTextColor(0xff981f)
				.setOriginalY(20 * o.getIndex()).setOriginalHeight(20).setWidthMode(1).setOriginalWidth(0);
			((StandInWidget) o).setActions("Select");
		}
		if (container != null)
		{
			container.setHidden(false);
		}
		list.setHidden(false);
		list.revalidate();
		dropdownList = listId;
		dropdownContainer = containerId;
	}

	/**
	 * Only CC_OP on a known widget does anything here, and then only Logout or a layout choice;
	 * every other action is dropped. No MenuOptionClicked event is posted, while the game posts
	 * one before it runs the action.
	 */
	@Override
	public void menuAction(int p0, int p1, MenuAction action, int id, int itemId, String option, String target)
	{
		StandInWidget w = action == MenuAction.CC_OP ? widgets.get(p1) : null;
		if (w == null)
		{
			return;
		}
		List<StandInWidget> kids = w.dynamicChildren();
		StandInWidget t = p0 >= 0 && p0 < kids.size() && kids.get(p0) != null ? kids.get(p0) : w;
		String[] actions = t.getActions();
		String op = actions != null && id >= 1 && id <= actions.length ? actions[id - 1] : null;
		if (p1 == LOGOUT_BUTTON && "Logout".equals(op))
		{
			log.info("[standin] logout");
			logout();
		}
		else if (p1 == dropdownList && t != w && "Select".equals(op))
		{
			selectLayout(t.getText());
			kids.clear();
			StandInWidget container = widgets.get(dropdownContainer);
			(container != null ? container : w).setHidden(true);
			dropdownList = -1;
		}
	}

	private void selectLayout(String label)
	{
		resized = !LAYOUTS[0].equals(label);
		varbits.put(VARBIT_ARRANGEMENT, LAYOUTS[2].equals(label) ? 1 : 0);
		log.info("[standin] layout {}: resized={} arrangement={}", label, resized, getVarbitValue(VARBIT_ARRANGEMENT));
	}

	/**
	 * The entries are fixed by the scenario and stay the same each frame. The game rebuilds its
	 * menu each frame from what lies under the mouse.
	 */
	@Override
	public MenuEntry[] getMenuEntries()
	{
		return menuEntries.clone();
	}

	@Override
	public boolean isMenuOpen()
	{
		return menuOpen;
	}

	@Override
	public boolean isMenuScrollable()
	{
		return menuOpen && menuHeight > getCanvasHeight();
	}

	@Override
	public int getMenuX()
	{
		return menuX;
	}

	@Override
	public int getMenuY()
	{
		return menuY;
	}

	@Override
	public int getMenuWidth()
	{
		return menuWidth;
	}

	@Override
	public int getMenuHeight()
	{
		return menuHeight;
	}

	@Override
	public Point getMouseCanvasPosition()
	{
		return new Point(mouseX, mouseY);
	}
}
