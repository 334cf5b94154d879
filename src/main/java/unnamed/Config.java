package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Config values by id.
 */
class Config
{
	final Map<Integer, Integer> values = new HashMap<>();
}
