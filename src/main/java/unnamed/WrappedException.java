package unnamed;

/**
 * A runtime fault tagged with the sites it passed through; each rethrow adds its site.
 */
public class WrappedException extends RuntimeException
{
	String sites;

	WrappedException(Throwable cause, String site)
	{
		super(cause);
		this.sites = site;
	}

	@Override
	public String getMessage()
	{
		return sites + " | " + getCause();
	}

	static WrappedException wrap(Throwable t, String site)
	{
		if (t instanceof WrappedException)
		{
			WrappedException wrapped = (WrappedException) t;
			wrapped.sites = wrapped.sites + ' ' + site;
			return wrapped;
		}
		return new WrappedException(t, site);
	}
}
