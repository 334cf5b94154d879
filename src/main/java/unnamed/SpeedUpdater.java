/*
 * Writes the given speed straight into the entity's moveSpeed field, ignoring the guard.
 */
package unnamed;

final class SpeedUpdater
{
	private SpeedUpdater()
	{
	}

	static void update(Entity entity, int speed, int guard)
	{
		entity.moveSpeed = speed;
	}
}
