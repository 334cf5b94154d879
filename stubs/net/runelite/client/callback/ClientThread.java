// Stand-in for the host client's game-thread task queue.
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work queued here runs on the game loop, which calls {@link #runQueued()} once each frame.
 */
@Singleton
public class ClientThread
{
	private static final Logger log = LoggerFactory.getLogger(ClientThread.class);

	private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();

	public void invokeLater(Runnable r)
	{
		queue.add(r);
	}

	/**
	 * Runs what was queued before this call; work queued while it runs waits for the next frame.
	 */
	public void runQueued()
	{
		for (int n = queue.size(); n > 0; n--)
		{
			Runnable r = queue.poll();
			if (r == null)
			{
				return;
			}
			try
			{
				r.run();
			}
			catch (RuntimeException | LinkageError ex)
			{
				log.warn("Client thread task failed", ex);
			}
		}
	}
}
