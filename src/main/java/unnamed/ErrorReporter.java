/*
 * wrap and wrapt do the same thing: both pass the exception and its site to WrappedException.wrap.
 */
package unnamed;

final class ErrorReporter
{
	private ErrorReporter()
	{
	}

	static RuntimeException wrap(RuntimeException e, String site)
	{
		return WrappedException.wrap(e, site);
	}

	static RuntimeException wrapt(RuntimeException e, String site)
	{
		return WrappedException.wrap(e, site);
	}
}
