// Stand-in for the host client's plugin manager.
package net.runelite.client.plugins;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes plugins through the injector and keeps them. A plugin is enabled by the value of config group
 * {@code runelite}, key = its class's simple name in lower case (enabled while unset); a started plugin is
 * registered on the event bus.
 */
@Singleton
public class PluginManager
{
	private static final Logger log = LoggerFactory.getLogger(PluginManager.class);
	private static final String GROUP = "runelite";

	private final Injector injector;
	private final ConfigManager configManager;
	private final EventBus eventBus;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final Set<Plugin> active = ConcurrentHashMap.newKeySet();

	@Inject
	public PluginManager(Injector injector, ConfigManager configManager, EventBus eventBus)
	{
		this.injector = injector;
		this.configManager = configManager;
		this.eventBus = eventBus;
	}

	/**
	 * Makes each class through the injector and keeps it; a class that fails is logged and left out of the answer.
	 * {@code onPluginLoaded}, when given, hears (loaded so far, total) after each class.
	 */
	public List<Plugin> loadPlugins(List<Class<?>> classes, BiConsumer<Integer, Integer> onPluginLoaded)
	{
		List<Plugin> loaded = new ArrayList<>();
		for (Class<?> type : classes)
		{
			try
			{
				Plugin plugin = (Plugin) injector.getInstance(type);
				plugins.add(plugin);
				loaded.add(plugin);
			}
			catch (RuntimeException | LinkageError ex)
			{
				log.warn("Could not load plugin {}", type.getName(), ex);
			}
			if (onPluginLoaded != null)
			{
				onPluginLoaded.accept(loaded.size(), classes.size());
			}
		}
		return loaded;
	}

	/**
	 * Stores each plugin's enabled state as its current value, so the default is written out.
	 */
	public void loadDefaultPluginConfiguration(List<Plugin> list)
	{
		for (Plugin plugin : list)
		{
			configManager.setConfiguration(GROUP, key(plugin), String.valueOf(isPluginEnabled(plugin)));
		}
	}

	public List<Plugin> getPlugins()
	{
		return plugins;
	}

	public void add(Plugin plugin)
	{
		plugins.add(plugin);
	}

	public void remove(Plugin plugin)
	{
		plugins.remove(plugin);
	}

	public boolean isPluginEnabled(Plugin plugin)
	{
		String value = configManager.getConfiguration(GROUP, key(plugin));
		return value == null || Boolean.parseBoolean(value);
	}

	public void setPluginEnabled(Plugin plugin, boolean enabled)
	{
		configManager.setConfiguration(GROUP, key(plugin), String.valueOf(enabled));
	}

	public boolean isPluginActive(Plugin plugin)
	{
		return active.contains(plugin);
	}

	/**
	 * Starts every kept plugin that is enabled.
	 */
	public void startPlugins()
	{
		for (Plugin plugin : plugins)
		{
			if (isPluginEnabled(plugin))
			{
				try
				{
					startPlugin(plugin);
				}
				catch (RuntimeException ex)
				{
					log.warn("Plugin {} failed to start", plugin.getClass().getName(), ex);
				}
			}
		}
	}

	/**
	 * Calls startUp and registers the plugin on the event bus; a started plugin is left as it is.
	 */
	public void startPlugin(Plugin plugin)
	{
		if (active.contains(plugin))
		{
			return;
		}
		try
		{
			plugin.startUp();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Plugin " + plugin.getClass().getName() + " failed to start", ex);
		}
		active.add(plugin);
		eventBus.register(plugin);
		log.info("Plugin {} started", plugin.getClass().getSimpleName());
	}

	/**
	 * Unregisters the plugin and calls shutDown; a plugin not started is left as it is.
	 */
	public void stopPlugin(Plugin plugin)
	{
		if (!active.remove(plugin))
		{
			return;
		}
		eventBus.unregister(plugin);
		try
		{
			plugin.shutDown();
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Plugin " + plugin.getClass().getName() + " failed to stop", ex);
		}
		log.info("Plugin {} stopped", plugin.getClass().getSimpleName());
	}

	private static String key(Plugin plugin)
	{
		return plugin.getClass().getSimpleName().toLowerCase(Locale.ROOT);
	}
}
