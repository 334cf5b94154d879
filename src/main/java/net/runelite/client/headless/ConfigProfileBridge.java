/*
 * Reports RuneLite config profiles to the mobile bridge as JSON and switches the active one. init
 * stores the managers, and each method copies them into locals first, so one null check covers
 * every later use. getProfilesJson reads the profile list under the profile lock. switchProfile
 * flips the active flags under that lock and queues the real switch on one daemon worker, which
 * posts the apply step to the client thread when one is known. Every result is a small JSON
 * object, and failures are recorded through BridgeFaults.
 */
package net.runelite.client.headless;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ConfigProfile;
import net.runelite.client.config.ProfileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes RuneLite's config profiles to the mobile bridge as JSON, and switches the active profile on a worker
 * thread.
 */
public final class ConfigProfileBridge
{
	private static final Logger log = LoggerFactory.getLogger(ConfigProfileBridge.class);

	private static volatile ConfigManager configManager;
	private static volatile ProfileManager profileManager;
	private static volatile ClientThread clientThread;

	private static volatile ExecutorService switchExecutor;

	private ConfigProfileBridge()
	{
	}

	public static void init(ConfigManager cm, ProfileManager pm, ClientThread ct)
	{
		configManager = cm;
		profileManager = pm;
		clientThread = ct;
	}

	public static boolean isAvailable()
	{
		// The client thread is optional here; without it, the apply step runs on the worker
		// thread.
		return configManager != null && profileManager != null;
	}

	public static String getProfilesJson()
	{
		ConfigManager cm = configManager;
		ProfileManager pm = profileManager;
		if (cm == null || pm == null)
		{
			return "{\"available\":false}";
		}

		try (ProfileManager.Lock lock = pm.lock())
		{
			ConfigProfile active = cm.getProfile();
			// With no active profile, activeId is -1, so an entry is marked active only if its own
			// id is -1.
			long activeId = active == null ? -1L : active.getId();

			List<ConfigProfile> profiles = lock.getProfiles();

			StringBuilder sb = new StringBuilder(256);
			sb.append("{\"available\":true,\"profiles\":[");
			boolean first = true;
			for (ConfigProfile p : profiles)
			{
				// Null entries are skipped, and the first flag puts commas only between emitted
				// objects: [a, null, b] gives two objects and one comma.
				if (p == null)
				{
					continue;
				}
				if (!first)
				{
					sb.append(',');
				}
				first = false;
				sb.append('{')
					.append("\"id\":").append(p.getId()).append(',')
					.append("\"name\":").append(BridgeJson.quoted(p.getName())).append(',')
					.append("\"active\":").append(p.getId() == activeId).append(',')
					.append("\"sync\":").append(p.isSync()).append(',')
					.append("\"internal\":").append(p.isInternal())
					.append('}');
			}
			sb.append("]}");
			return sb.toString();
		}
		catch (Throwable t)
		{
			// Any failure, including taking the lock, reads to the caller as unavailable.
			BridgeFaults.note("ConfigProfileBridge.getProfilesJson", t);
			return "{\"available\":false}";
		}
	}

	public static String switchProfile(long id)
	{
		ConfigManager cm = configManager;
		ProfileManager pm = profileManager;
		if (cm == null || pm == null)
		{
			return ack(false, "unavailable");
		}

		ConfigProfile active = cm.getProfile();
		if (active != null && active.getId() == id)
		{
			return ack(false, "already-active");
		}

		ConfigProfile target;
		try (ProfileManager.Lock lock = pm.lock())
		{
			target = lock.findProfile(id);
			if (target != null)
			{
				// Clearing every flag before setting the target leaves exactly one profile flagged
				// active in the list.
				lock.getProfiles().forEach(p -> p.setActive(false));
				target.setActive(true);
				lock.dirty();
			}
		}
		catch (Throwable t)
		{
			BridgeFaults.note("ConfigProfileBridge.switchProfile.find", t);
			return ack(false, "lookup-failed");
		}

		if (target == null)
		{
			return ack(false, "unknown");
		}

		final ConfigProfile switchTarget = target;
		final ClientThread ct = clientThread;
		// The call returns before the switch runs, so ok:true means only that the switch was
		// queued; later errors reach BridgeFaults alone.
		executor().submit(() ->
		{
			try
			{
				cm.switchProfileMobile(switchTarget, apply ->
				{
					if (ct != null)
					{
						ct.invokeLater(apply);
					}
					else
					{
						apply.run();
					}
				});
			}
			catch (Throwable t)
			{
				BridgeFaults.note("ConfigProfileBridge.switchProfile", t);
			}
		});
		return ack(true, null);
	}

	/**
	 * Synchronized so only one executor is ever made; its single thread runs switches in the order
	 * they were submitted.
	 */
	private static synchronized ExecutorService executor()
	{
		if (switchExecutor == null)
		{
			switchExecutor = Executors.newSingleThreadExecutor(r ->
			{
				Thread t = new Thread(r, "mobile-profile-switch");
				t.setDaemon(true);
				return t;
			});
		}
		return switchExecutor;
	}

	/**
	 * For example, ack(false, "unknown") gives {"ok":false,"error":"unknown"}, while a null error
	 * leaves the field out.
	 */
	private static String ack(boolean ok, String error)
	{
		StringBuilder sb = new StringBuilder(48);
		sb.append("{\"ok\":").append(ok);
		if (error != null)
		{
			sb.append(",\"error\":").append(BridgeJson.quoted(error));
		}
		sb.append('}');
		return sb.toString();
	}
}
