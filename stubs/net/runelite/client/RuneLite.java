// Stand-in for the host client's start-up class.
package net.runelite.client;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import java.io.File;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.RuneLiteConfig;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.ConfigPanel;
import net.runelite.standin.StandInClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the injector from the host's bindings, replaced where the override module binds the same keys, and starts
 * the game stand-in, the window and the plugins.
 */
public class RuneLite
{
	private static final Logger log = LoggerFactory.getLogger(RuneLite.class);

	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");

	private static Module overrideModule;
	private static volatile Injector injector;

	public static void setOverrideModule(Module module)
	{
		overrideModule = module;
	}

	public static Injector getInjector()
	{
		return injector;
	}

	/**
	 * {@code --safe-mode} starts the window in safe mode.
	 */
	public static void main(String[] args) throws Exception
	{
		boolean safeMode = Arrays.asList(args).contains("--safe-mode");
		Module host = new AbstractModule()
		{
			@Override
			protected void configure()
			{
				// The game client here is the in-process StandInClient; RuneLite instead loads the
				// game client through its own loader rather than binding a class.
				bind(Client.class).to(StandInClient.class);
				bind(ClientUI.class);
				bind(RuneLiteConfig.class).toInstance(new RuneLiteConfig()
				{
				});
				bindConstant().annotatedWith(Names.named("safeMode")).to(safeMode);
				bindConstant().annotatedWith(Names.named("runelite.title")).to("RuneLite");
			}
		};
		injector = Guice.createInjector(overrideModule == null ? host : Modules.override(host).with(overrideModule));

		Client client = injector.getInstance(Client.class);
		ClientUI ui = injector.getInstance(ClientUI.class);
		ui.init();
		ConfigManager configManager = injector.getInstance(ConfigManager.class);
		PluginManager pluginManager = injector.getInstance(PluginManager.class);
		SwingUtilities.invokeAndWait(() ->
		{
			ConfigPanel.install(ui, configManager);
			pluginManager.startPlugins();
		});
		ui.show();
		((StandInClient) client).startLoop();
		log.info("RuneLite {} started", RuneLiteProperties.getVersion());
	}
}
