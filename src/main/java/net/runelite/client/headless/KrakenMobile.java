package net.runelite.client.headless;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.runelite.api.Client;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads a Kraken bundle after this executable JAR validates its SHA-256 pins. */
public final class KrakenMobile
{
	private static final Logger log = LoggerFactory.getLogger(KrakenMobile.class);

	private static Bundle bundle;
	private static Path directory;

	private KrakenMobile()
	{
	}

	/**
	 * Without the property this does nothing, so loadPlugins stays a no-op.
	 */
	public static void prepare() throws Exception
	{
		String configured = System.getProperty("runelite.kraken.bundle");
		if (configured == null)
		{
			return;
		}

		// Real path, so the containment check below compares resolved paths.
		directory = Path.of(configured).toRealPath();
		Bundle candidate = new Gson().fromJson(
			Files.readString(directory.resolve("bundle.json")),
			Bundle.class);
		if (candidate == null
			|| candidate.schema != 1
			|| candidate.revision <= 0
			|| candidate.artifacts == null
			|| candidate.artifacts.isEmpty()
			|| (!"api".equals(candidate.mode) && !"client".equals(candidate.mode)))
		{
			throw new IllegalStateException("Invalid Kraken mobile bundle");
		}
		// The running JAR itself must match the bundle's clientSha256.
		Path clientJar = Path.of(KrakenMobile.class.getProtectionDomain()
			.getCodeSource().getLocation().toURI());
		verifyFile(clientJar, candidate.clientSha256);

		Set<String> names = new HashSet<>();
		boolean hasApi = false;
		boolean hasClient = false;
		boolean hasAgent = false;
		List<String> sideloadPaths = new ArrayList<>();
		for (Artifact artifact : candidate.artifacts)
		{
			// Names must be unique bare ".jar" file names with a known role.
			if (artifact.name == null
				|| !artifact.name.endsWith(".jar")
				|| !Path.of(artifact.name).getFileName().toString().equals(artifact.name)
				|| !names.add(artifact.name)
				|| (!"api".equals(artifact.role)
				&& !"client".equals(artifact.role)
				&& !"plugin".equals(artifact.role)
				&& !"dependency".equals(artifact.role)
				&& !"agent".equals(artifact.role)))
			{
				throw new IllegalStateException("Invalid Kraken artifact");
			}
			// toRealPath follows symlinks, so a link pointing outside the directory fails the
			// parent check.
			Path jar = directory.resolve(artifact.name).toRealPath();
			if (!directory.equals(jar.getParent()))
			{
				throw new IllegalStateException("Kraken artifact leaves bundle directory");
			}
			verifyFile(jar, artifact.sha256);
			hasApi |= "api".equals(artifact.role);
			hasClient |= "client".equals(artifact.role);
			hasAgent |= "agent".equals(artifact.role);
			if ("plugin".equals(artifact.role))
			{
				sideloadPaths.add(jar.toString());
			}
			if ("api".equals(artifact.role) || "client".equals(artifact.role))
			{
				// E.g. "kraken-api-1.2.jar" sets kraken-api-version to "1.2"; the last 4
				// characters drop ".jar".
				String prefix = "api".equals(artifact.role) ? "kraken-api-" : "kraken-client-";
				if (artifact.name.startsWith(prefix))
				{
					System.setProperty(prefix + "version",
						artifact.name.substring(prefix.length(), artifact.name.length() - 4));
				}
			}
		}

		// Any ".jar" in the directory that is not listed rejects the bundle. Other file types are
		// allowed.
		try (Stream<Path> files = Files.list(directory))
		{
			if (files.anyMatch(path -> path.toString().endsWith(".jar")
				&& !names.contains(path.getFileName().toString())))
			{
				throw new IllegalStateException("Unlisted JAR in Kraken bundle");
			}
		}

		// An api artifact is required. Client mode requires a client artifact, and client and
		// agent must both be present or both be absent.
		if (!hasApi || ("client".equals(candidate.mode)) != hasClient
			|| hasClient != hasAgent)
		{
			throw new IllegalStateException("Kraken bundle mode does not match artifacts");
		}
		if (hasClient)
		{
			if (!"ready".equals(System.getProperty("kraken.mobile.instrumentation")))
			{
				throw new IllegalStateException("Kraken mobile startup agent did not initialize");
			}
			System.setProperty("kraken.sideload.paths", String.join(File.pathSeparator, sideloadPaths));
		}

		// Set only after every check passes; a failure leaves bundle null.
		bundle = candidate;
		log.info("Kraken mobile bundle verified: {} mode, {} artifacts", bundle.mode, names.size());
	}

	public static void loadPlugins(PluginManager manager, Client client) throws Exception
	{
		if (bundle == null)
		{
			return;
		}

		// The bundle revision must equal the running game revision exactly.
		if (client.getRevision() != bundle.revision)
		{
			throw new IllegalStateException("Kraken hooks revision " + bundle.revision
				+ " differs from running game revision " + client.getRevision());
		}

		ClassLoader loader = KrakenMobile.class.getClassLoader();
		List<Class<?>> classes = new ArrayList<>();
		Set<Class<?>> known = new HashSet<>();
		for (Plugin plugin : manager.getPlugins())
		{
			known.add(plugin.getClass());
		}
		for (Artifact artifact : bundle.artifacts)
		{
			// In client mode plugin JARs are passed through kraken.sideload.paths instead.
			if (!"plugin".equals(artifact.role) || "client".equals(bundle.mode))
			{
				continue;
			}
			try (JarFile jar = new JarFile(directory.resolve(artifact.name).toFile()))
			{
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements())
				{
					String entry = entries.nextElement().getName();
					if (!entry.endsWith(".class") || entry.startsWith("META-INF/")
						|| entry.endsWith("module-info.class"))
					{
						continue;
					}
					// Classes are looked up by name in this class's loader without running static
					// initializers; the JAR is only read for entry names.
					Class<?> type = Class.forName(
						entry.substring(0, entry.length() - 6).replace('/', '.'),
						false,
						loader);
					// known.add skips plugin classes that are already loaded or seen in an earlier
					// JAR.
					if (Plugin.class.isAssignableFrom(type)
						&& type.isAnnotationPresent(PluginDescriptor.class)
						&& known.add(type))
					{
						classes.add(type);
					}
				}
			}
		}

		if ("client".equals(bundle.mode))
		{
			Class<?> kraken = Class.forName(
				"net.runelite.client.plugins.kraken.KrakenLoaderPlugin",
				false,
				loader);
			if (known.add(kraken))
			{
				classes.add(kraken);
			}
		}

		manager.loadPlugins(classes, null);
		if ("client".equals(bundle.mode))
		{
			for (Plugin plugin : manager.getPlugins())
			{
				if (plugin.getClass().getName().equals("net.runelite.client.plugins.kraken.KrakenLoaderPlugin"))
				{
					manager.setPluginEnabled(plugin, true);
				}
			}
		}
		log.info("Kraken mobile plugin discovery finished; normal RuneLite lifecycle will start plugins");
	}

	/**
	 * The expected value must be 64 hex characters and is compared case-insensitively.
	 */
	static void verifyFile(Path path, String expected) throws Exception
	{
		if (expected == null || !expected.matches("[0-9a-fA-F]{64}"))
		{
			throw new IllegalStateException("Missing SHA-256 for " + path.getFileName());
		}
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream stream = Files.newInputStream(path))
		{
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = stream.read(buffer)) != -1)
			{
				digest.update(buffer, 0, count);
			}
		}
		StringBuilder actual = new StringBuilder();
		for (byte value : digest.digest())
		{
			actual.append(String.format("%02x", value & 0xff));
		}
		if (!actual.toString().equalsIgnoreCase(expected))
		{
			throw new IllegalStateException("SHA-256 mismatch: " + path.getFileName());
		}
	}

	private static class Bundle
	{
		int schema;
		String mode;
		String clientSha256;
		int revision;
		List<Artifact> artifacts;
	}

	private static class Artifact
	{
		String name;
		String sha256;
		String role;
	}
}
