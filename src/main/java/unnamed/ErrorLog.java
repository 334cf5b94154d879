/*
 * Logs a client fault as a warning with its throwable. A null message falls back to fixed text.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ErrorLog
{
	private static final Logger log = LoggerFactory.getLogger(ErrorLog.class);

	private ErrorLog()
	{
	}

	static void log(String message, Throwable t, int guard)
	{
		log.warn(message == null ? "client fault" : message, t);
	}
}
