// Stand-in for the host client's external (Plugin Hub) plugin manager.
package net.runelite.client.externalplugins;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Answers for plugin classes loaded from a JAR other than the client's own.
 */
public class ExternalPluginManager
{
	/**
	 * The plugin's JAR: internal name from the file name, hash = the file's SHA-256; null for classes not from such
	 * a JAR.
	 */
	public static JarData getJarData(Class<?> plugin)
	{
		Path jar = jarOf(plugin);
		if (jar == null)
		{
			return null;
		}
		try (InputStream in = Files.newInputStream(jar))
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
			{
				sha.update(buf, 0, n);
			}
			String file = jar.getFileName().toString();
			return new JarData(file.substring(0, file.length() - ".jar".length()), HexFormat.of().formatHex(sha.digest()));
		}
		catch (IOException | NoSuchAlgorithmException ex)
		{
			return null;
		}
	}

	/**
	 * The plugin's JAR's display data: its manifest's Implementation-Version; null for classes not from such a JAR.
	 */
	public static DisplayData getDisplayData(Class<?> plugin)
	{
		Path jar = jarOf(plugin);
		if (jar == null)
		{
			return null;
		}
		try (JarFile file = new JarFile(jar.toFile()))
		{
			Manifest manifest = file.getManifest();
			return new DisplayData(manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version"));
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	private static Path jarOf(Class<?> type)
	{
		Path jar = location(type);
		if (jar == null || !jar.getFileName().toString().endsWith(".jar") || jar.equals(location(ExternalPluginManager.class)))
		{
			return null;
		}
		return jar;
	}

	private static Path location(Class<?> type)
	{
		CodeSource source = type.getProtectionDomain().getCodeSource();
		try
		{
			return source == null || source.getLocation() == null ? null : Path.of(source.getLocation().toURI());
		}
		catch (URISyntaxException | IllegalArgumentException ex)
		{
			return null;
		}
	}

	public static class JarData
	{
		private final String internalName;
		private final String jarHash;

		JarData(String internalName, String jarHash)
		{
			this.internalName = internalName;
			this.jarHash = jarHash;
		}

		public String getInternalName()
		{
			return internalName;
		}

		public String getJarHash()
		{
			return jarHash;
		}
	}

	public static class DisplayData
	{
		private final String version;

		DisplayData(String version)
		{
			this.version = version;
		}

		public String getVersion()
		{
			return version;
		}
	}
}
