/*
 * Gives the system clock in milliseconds; the guard argument has no effect.
 */
package unnamed;

final class Time
{
	private Time()
	{
	}

	static long currentTimeMillis(int guard)
	{
		return System.currentTimeMillis();
	}
}
