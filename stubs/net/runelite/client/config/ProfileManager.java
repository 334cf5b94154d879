// Stand-in for the host client's profile list manager.
package net.runelite.client.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Singleton;

import net.runelite.client.RuneLite;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the profile list in {@code RUNELITE_DIR/profiles/profiles.json}; one default profile when the file is absent.
 * The list is read and changed under {@link #lock()}; a lock marked {@link Lock#dirty()} writes it back on close.
 */
@Singleton
public class ProfileManager
{
	private static final Logger log = LoggerFactory.getLogger(ProfileManager.class);
	static final File PROFILES_DIR = new File(RuneLite.RUNELITE_DIR, "profiles");
	private static final File PROFILES = new File(PROFILES_DIR, "profiles.json");

	private final ReentrantLock mutex = new ReentrantLock();
	private final Gson gson = new Gson();
	private final List<ConfigProfile> profiles = new ArrayList<>();

	public ProfileManager()
	{
		if (PROFILES.exists())
		{
			try
			{
				List<ConfigProfile> read = gson.fromJson(Files.readString(PROFILES.toPath()),
					new TypeToken<List<ConfigProfile>>()
					{
					}.getType());
				if (read != null)
				{
					profiles.addAll(read);
				}
			}
			catch (IOException | RuntimeException ex)
			{
				log.warn("Unreadable profile list {}", PROFILES, ex);
			}
		}
		if (profiles.isEmpty())
		{
			ConfigProfile profile = new ConfigProfile(0, "default");
			profile.setActive(true);
			profiles.add(profile);
		}
	}

	public Lock lock()
	{
		return new Lock();
	}

	public class Lock implements AutoCloseable
	{
		private boolean dirty;

		private Lock()
		{
			mutex.lock();
		}

		public List<ConfigProfile> getProfiles()
		{
			return profiles;
		}

		public ConfigProfile findProfile(long id)
		{
			for (ConfigProfile p : profiles)
			{
				if (p.getId() == id)
				{
					return p;
				}
			}
			return null;
		}

		/**
		 * The list is written back when this lock closes.
		 */
		public void dirty()
		{
			dirty = true;
		}

		@Override
		public void close()
		{
			try
			{
				if (dirty)
				{
					PROFILES_DIR.mkdirs();
					Files.writeString(PROFILES.toPath(), gson.toJson(profiles));
				}
			}
			catch (IOException ex)
			{
				log.warn("Could not write profile list {}", PROFILES, ex);
			}
			finally
			{
				mutex.unlock();
			}
		}
	}
}
