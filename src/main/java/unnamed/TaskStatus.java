/*
 * Holds one boolean flag for a worker's state, false until it is set.
 */
package unnamed;

class TaskStatus
{
	boolean workerState;
}
