package unnamed;

import java.util.HashMap;
import java.util.Map;

final class DefinitionLoader
{
	private static final Map<Integer, EntityDefinition> definitions = new HashMap<>();

	private DefinitionLoader()
	{
	}

	/**
	 * The definition for id, made on first use and kept.
	 */
	static EntityDefinition load(int id, int guard)
	{
		return definitions.computeIfAbsent(id, EntityDefinition::new);
	}
}
