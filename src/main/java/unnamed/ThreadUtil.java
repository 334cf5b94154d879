/*
 * Sleeps without throwing; an interrupt ends the sleep early and sets the thread's interrupt flag
 * again.
 */
package unnamed;

final class ThreadUtil
{
	private ThreadUtil()
	{
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
