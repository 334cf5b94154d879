// Stand-in for the host client's settings store.
package net.runelite.client.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the active profile's values ("group.key" = value) and writes them to
 * {@code RUNELITE_DIR/profiles/<profile id>.properties} on {@link #sendConfig()} and at exit.
 */
@Singleton
public class ConfigManager
{
	private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

	private final Properties values = new Properties();
	private ConfigProfile profile;
	private boolean dirty;

	@Inject
	public ConfigManager(ProfileManager profileManager)
	{
		try (ProfileManager.Lock lock = profileManager.lock())
		{
			List<ConfigProfile> profiles = lock.getProfiles();
			profile = profiles.stream().filter(ConfigProfile::isActive).findFirst().orElse(profiles.get(0));
		}
		load(profile);
		Runtime.getRuntime().addShutdownHook(new Thread(this::sendConfig, "config-save"));
	}

	public synchronized String getConfiguration(String group, String key)
	{
		return values.getProperty(group + "." + key);
	}

	/**
	 * A null value unsets the key.
	 */
	public synchronized void setConfiguration(String group, String key, String value)
	{
		if (value == null)
		{
			unsetConfiguration(group, key);
			return;
		}
		if (!value.equals(values.setProperty(group + "." + key, value)))
		{
			dirty = true;
		}
	}

	public synchronized void unsetConfiguration(String group, String key)
	{
		if (values.remove(group + "." + key) != null)
		{
			dirty = true;
		}
	}

	/**
	 * The groups that hold at least one value, sorted.
	 */
	public synchronized List<String> getGroups()
	{
		TreeSet<String> groups = new TreeSet<>();
		for (String name : values.stringPropertyNames())
		{
			int dot = name.indexOf('.');
			groups.add(dot < 0 ? name : name.substring(0, dot));
		}
		return List.copyOf(groups);
	}

	public synchronized ConfigProfile getProfile()
	{
		return profile;
	}

	/**
	 * Saves the current profile, then hands {@code applier} the step that makes {@code target} the active profile and
	 * loads its values; the applier decides where that step runs.
	 */
	public void switchProfileMobile(ConfigProfile target, Consumer<Runnable> applier)
	{
		sendConfig();
		applier.accept(() ->
		{
			synchronized (this)
			{
				load(target);
				profile = target;
				log.info("Switched to profile {} ({})", target.getName(), target.getId());
			}
		});
	}

	/**
	 * Writes the active profile's values when they changed since the last write.
	 */
	public synchronized void sendConfig()
	{
		if (!dirty)
		{
			return;
		}
		File file = file(profile);
		file.getParentFile().mkdirs();
		try (Writer out = Files.newBufferedWriter(file.toPath()))
		{
			values.store(out, null);
			dirty = false;
		}
		catch (IOException ex)
		{
			log.warn("Could not write settings {}", file, ex);
		}
	}

	private void load(ConfigProfile p)
	{
		values.clear();
		dirty = false;
		File file = file(p);
		if (!file.exists())
		{
			return;
		}
		try (Reader in = Files.newBufferedReader(file.toPath()))
		{
			values.load(in);
		}
		catch (IOException ex)
		{
			log.warn("Could not read settings {}", file, ex);
		}
	}

	private static File file(ConfigProfile p)
	{
		return new File(ProfileManager.PROFILES_DIR, p.getId() + ".properties");
	}
}
