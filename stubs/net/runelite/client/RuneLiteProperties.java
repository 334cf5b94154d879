// Stand-in for the host client's build properties.
package net.runelite.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class RuneLiteProperties
{
	private static final Properties properties = new Properties();

	static
	{
		// runelite.properties is filtered by Maven when it is copied beside this class
		try (InputStream in = RuneLiteProperties.class.getResourceAsStream("runelite.properties"))
		{
			properties.load(in);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	/** The version of the build this runs from. */
	public static String getVersion()
	{
		return properties.getProperty("runelite.version");
	}
}
