package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's main class: the shared state the other parts read and write, and the running
 * instance's own (ClientHolder.instance).
 */
public final class client
{
	static PacketWriter packetWriter = new PacketWriter();
	static int accountType;
	static final UpdateTracker friendUpdates = new UpdateTracker();
	static final DragTarget dragTarget = new DragTarget();
	static boolean alternateMode;

	static IncomingPacket packet = new IncomingPacket(0);
	static int removalCount;
	static int updateCount;
	static final int[] removalIds = new int[1024];
	static final int[] updateIds = new int[1024];
	static final int[] speeds = {1, 2, 3, 4, 5, 6, 7, 8};
	static final List<Tile> tileList = new ArrayList<>();
	static final EntityIdTable entityIds = new EntityIdTable();

	Username localUsername;
	final Callbacks callbacks = new Callbacks();
	final Map<Integer, Widget> widgets = new HashMap<>();
	int clickX;
	int clickY;

	public Callbacks getCallbacks()
	{
		return callbacks;
	}

	Username getLocalUsername(byte guard)
	{
		return localUsername;
	}

	/**
	 * True while the widget with this id is open with the given child index.
	 */
	boolean isWidgetValid(int id, int childIndex, int guard)
	{
		Widget widget = widgets.get(id);
		return widget != null && widget.childIndex == childIndex;
	}

	void handleClick(int x, int y, byte guard)
	{
		clickX = x;
		clickY = y;
	}

	static void resetDrag(int guard)
	{
		dragTarget.count = 0;
	}

	/**
	 * Hook points around an entity update read; nothing is attached to them here.
	 */
	static void preReadEntityUpdates(Scene scene, boolean localCoordinates, BitBuffer buffer, byte guard)
	{
	}

	static void postReadEntityUpdates(Scene scene, boolean localCoordinates, BitBuffer buffer, byte guard)
	{
	}
}
