/*
 * Caps a frame loop at fps frames per second: run parks the calling thread until the next deadline
 * that waitNs keeps, and an fps of 0 turns pacing off.
 */
package net.runelite.client.headless;

import java.util.concurrent.locks.LockSupport;

final class HeatFrameCap implements Runnable
{
	private static final long SECOND_NS = 1_000_000_000L;

	private volatile int fps;
	private boolean pacing;
	private long nextFrameNs;

	void setFps(int fps)
	{
		this.fps = Math.max(0, fps);
	}

	@Override
	public void run()
	{
		long wait = waitNs(System.nanoTime());
		if (wait > 0)
		{
			LockSupport.parkNanos(wait);
		}
	}

	long waitNs(long now)
	{
		int limit = fps;
		if (limit <= 0)
		{
			pacing = false;
			return 0;
		}
		long frameNs = SECOND_NS / limit;
		// Falling one frame or more behind the deadline restarts pacing from now rather than
		// catching up; at 50 fps, frameNs is 20,000,000.
		if (pacing && now - nextFrameNs < frameNs)
		{
			long wait = nextFrameNs - now;
			nextFrameNs += frameNs;
			return Math.max(0, wait);
		}
		pacing = true;
		nextFrameNs = now + frameNs;
		return 0;
	}
}
