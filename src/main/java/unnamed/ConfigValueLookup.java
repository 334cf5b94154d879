package unnamed;

/**
 * Looks values up in a Config; an unset id gives 0.
 */
class ConfigValueLookup implements ValueLookup
{
	final Config config;

	ConfigValueLookup(Config config)
	{
		this.config = config;
	}

	@Override
	public int lookup(int resource, int guard)
	{
		return config.values.getOrDefault(resource, 0);
	}
}
