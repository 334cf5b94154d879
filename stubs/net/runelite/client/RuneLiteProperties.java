// Stand-in for the host client's build properties.
package net.runelite.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RuneLiteProperties
{
	// Written into the JAR by Maven's jar packaging.
	private static final String POM_PROPERTIES = "/META-INF/maven/net.runelite/client-headless/pom.properties";

	/**
	 * The version of the build this runs from: the JAR's Maven properties, else its manifest's
	 * Implementation-Version, else null (running from unpacked classes).
	 */
	public static String getVersion()
	{
		try (InputStream in = RuneLiteProperties.class.getResourceAsStream(POM_PROPERTIES))
		{
			if (in != null)
			{
				Properties p = new Properties();
				p.load(in);
				return p.getProperty("version");
			}
		}
		catch (IOException ex)
		{
			// fall back to the manifest
		}
		return RuneLiteProperties.class.getPackage().getImplementationVersion();
	}
}
