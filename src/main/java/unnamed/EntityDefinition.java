package unnamed;

/**
 * What kind of entity an entity is. speedFactor 0 means it does not move on its own.
 */
class EntityDefinition
{
	final int id;
	int speedFactor = 1;

	EntityDefinition(int id)
	{
		this.id = id;
	}
}
