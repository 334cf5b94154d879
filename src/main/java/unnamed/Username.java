package unnamed;

/**
 * A player name as typed, with its cleaned form; names are equal when their cleaned forms are.
 */
public class Username
{
	final String name;
	final String cleanName;

	Username(String name, NameContext context)
	{
		this.name = name;
		this.cleanName = context.clean(name);
	}

	boolean isValid(int guard)
	{
		return cleanName != null;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Username && cleanName != null && cleanName.equals(((Username) other).cleanName);
	}

	@Override
	public int hashCode()
	{
		return cleanName == null ? 0 : cleanName.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
