package unnamed;

/**
 * Counts invalidations, so a view can tell its copy is stale when the count moves.
 */
class UpdateTracker
{
	int revision;

	void invalidate(int guard)
	{
		revision++;
	}
}
