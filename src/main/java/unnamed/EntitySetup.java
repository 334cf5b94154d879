package unnamed;

final class EntitySetup
{
	private EntitySetup()
	{
	}

	/**
	 * Takes the entity's speed factor from its definition; no definition gives 0.
	 */
	static void applyDefinition(Entity entity, int guard)
	{
		entity.speedFactor = entity.definition == null ? 0 : entity.definition.speedFactor;
	}
}
