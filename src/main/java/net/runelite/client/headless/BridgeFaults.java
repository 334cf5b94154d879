package net.runelite.client.headless;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fault notes from the bridges. The first fault of each site is logged at WARN with its stack
 * trace, later ones at DEBUG, so a fault that repeats every frame does not flood the log.
 */
public final class BridgeFaults
{
	private static final Logger log = LoggerFactory.getLogger(BridgeFaults.class);

	private static final ConcurrentMap<String, AtomicLong> counts = new ConcurrentHashMap<>();

	private BridgeFaults()
	{
	}

	public static void note(String site, Throwable t)
	{
		long count = counts.computeIfAbsent(site, s -> new AtomicLong()).incrementAndGet();
		if (count == 1)
		{
			log.warn("[fault] {} failed", site, t);
		}
		else
		{
			log.debug("[fault] {} failed ({} times): {}", site, count, t.toString());
		}
	}
}
