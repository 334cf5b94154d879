package unnamed;

/**
 * An entity kept up to date by entity update packets: its tile position, the last step it took
 * this tick, its definition and speeds, and the scene it is placed in (null once reset).
 */
public class Entity
{
	/**
	 * Tile offsets of the eight step directions: north-west, north, north-east, west, east,
	 * south-west, south, south-east.
	 */
	static final int[] STEP_X = {-1, 0, 1, -1, 1, -1, 0, 1};
	static final int[] STEP_Y = {1, 1, 1, 0, 0, -1, -1, -1};

	final int id;
	boolean pendingRemoval;
	int lastCycle;
	int baseSpeed;
	int currentSpeed;
	int speedFactor;
	int moveSpeed;
	int animation = -1;
	EntityDefinition definition;
	int x;
	int y;
	boolean teleported;
	StepType lastStep;
	Scene scene;

	Entity(int id)
	{
		this.id = id;
	}

	/**
	 * Moves one tile in the given direction.
	 */
	void addStep(int direction, StepType type, int guard)
	{
		x += STEP_X[direction];
		y += STEP_Y[direction];
		lastStep = type;
	}

	void setDefinition(EntityDefinition definition)
	{
		this.definition = definition;
	}

	void moveTo(int x, int y, boolean teleported, int guard)
	{
		this.x = x;
		this.y = y;
		this.teleported = teleported;
	}

	/**
	 * Takes the entity out of its scene and clears its movement.
	 */
	void reset()
	{
		scene = null;
		lastStep = null;
		moveSpeed = 0;
		animation = -1;
	}

	/**
	 * Ends the tick: the step taken in it is no longer current.
	 */
	void update(byte guard)
	{
		lastStep = null;
	}
}
