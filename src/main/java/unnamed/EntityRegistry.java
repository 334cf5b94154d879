/*
 * One shared registry, active, which owns its own LinkedTable.
 */
package unnamed;

final class EntityRegistry
{
	static final EntityRegistry active = new EntityRegistry();

	final LinkedTable table = new LinkedTable();
}
