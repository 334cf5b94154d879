package unnamed;

/**
 * The entities of a scene: activeIds lists the ids in play in packet order, entities holds
 * every entity seen by id.
 */
public class Scene
{
	final IdList activeIds = new IdList();
	final LinkedTable entities = new LinkedTable();
	int cycle;

	void addEntity(Entity entity, int guard)
	{
		entity.scene = this;
	}
}
