package unnamed;

/**
 * A collision slot stamped with the tick and flags it was taken with; subclasses decide when
 * another request names the same slot.
 */
public abstract class CollisionBase
{
	int slotTick;
	int slotFlags;

	protected abstract boolean isSameSlot(int flag, int tick, int flags, Bounds other);

	protected abstract boolean isSameSlotChecked(int flag, int tick, int flags, Bounds other, int check);

	protected abstract boolean isSameSlotFlag(int flag, int tick, int flags, Bounds other);

	protected abstract boolean isSameSlotOther(int flag, int tick, int flags, Bounds other);
}
