/*
 * Holds the worker thread in one static field, which is null until assigned.
 */
package unnamed;

final class WorkerHolder
{
	static Thread thread;

	private WorkerHolder()
	{
	}
}
