/*
 * Launches the packaged JAR in a child JVM and asserts on its combined stdout and stderr. run()
 * builds the java command from user.home, the sample scenario, an optional bundle directory, extra
 * properties and the classpath. A reader thread appends each line and wakes the waiting test when
 * a line matches. The test waits until the pattern appears, the process exits or 60 s pass, then
 * kills the process. The bundle test writes a plugin JAR, a second JAR and a bundle.json listing
 * their SHA-256 digests, then changes one thing per run and checks the verdict in the log.
 */
package net.runelite.client.headless;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the packaged JAR as the README does (under the display the build runs in) and reads its log.
 */
class HeadlessStartIT
{
	/**
	 * The app.jar property overrides the default artifact path.
	 */
	private static final Path JAR = Path.of(System.getProperty("app.jar", "target/client-headless-1.0.0.jar"));
	private static final String SCENARIO = Path.of("scenarios/sample.json").toAbsolutePath().toString();

	@TempDir
	Path dir;

	@Test
	void startsLogsInAndAnswersThroughTheBridges() throws Exception
	{
		Path capture = dir.resolve("capture");
		// The pattern is a regex, so the brackets are escaped. The run stops as soon as the smoke
		// verdict line is logged.
		String log = run("\\[smoke\\] VERDICT.*", List.of(),
			"-Drunelite.headless.autologin=true", "-Drunelite.headless.capture=" + capture,
			"-Drunelite.mobileui=true", "-Drunelite.mobileui.smoke=true", "-Drunelite.huddata=true",
			"-Drunelite.menupeek=true", "-Drunelite.mobilechrome=true");

		assertTrue(log.contains("[headless] init done"), log);
		assertTrue(log.contains("[headless] show done"), log);
		assertTrue(log.contains("welcome screen dismissed"), log);
		assertTrue(log.contains("[smoke] VERDICT: GREEN"), log);
		// Captured frames are named ending in state and login index, so one file is expected for
		// the login form and one for logged in, both at index 10.
		List<String> files = List.of(capture.toFile().list());
		assertTrue(files.stream().anyMatch(f -> f.endsWith("-LOGIN_SCREEN-10.png")), files.toString());
		assertTrue(files.stream().anyMatch(f -> f.endsWith("-LOGGED_IN-10.png")), files.toString());
	}

	@Test
	void bundleIsVerifiedBeforeItsPluginsLoad() throws Exception
	{
		Path bundle = Files.createDirectories(dir.resolve("bundle"));
		Path plugin = bundle.resolve("bundle-plugin.jar");
		String pluginClass = BundleTestPlugin.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(plugin)))
		{
			out.putNextEntry(new JarEntry(pluginClass));
			// Copies the compiled test plugin class from the test classpath into the plugin JAR.
			out.write(BundleTestPlugin.class.getClassLoader().getResourceAsStream(pluginClass).readAllBytes());
		}
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(bundle.resolve("kraken-api-1.0.jar"))))
		{
			out.putNextEntry(new JarEntry("kraken.txt"));
		}
		List<String> classPath = List.of(plugin.toString());

		// Four runs. With a matching manifest at revision 230 the plugin starts. At revision 229
		// it does not. With a digest that does not match the plugin JAR, a SHA-256 mismatch is
		// reported. With an extra JAR in the directory that the manifest does not list, it is
		// rejected.
		writeBundle(bundle, 230, sha256(plugin));
		String log = run("Plugin BundleTestPlugin started", classPath);
		assertTrue(log.contains("Kraken mobile bundle verified: api mode, 2 artifacts"), log);
		assertTrue(log.contains("Plugin BundleTestPlugin started"), log);

		writeBundle(bundle, 229, sha256(plugin));
		log = run("differs from running game revision.*", classPath);
		assertTrue(log.contains("Kraken hooks revision 229 differs from running game revision 230"), log);
		assertFalse(log.contains("Plugin BundleTestPlugin started"), log);

		writeBundle(bundle, 230, "0".repeat(64));
		assertTrue(run("SHA-256 mismatch.*", classPath).contains("SHA-256 mismatch: bundle-plugin.jar"));

		writeBundle(bundle, 230, sha256(plugin));
		Files.copy(plugin, bundle.resolve("extra.jar"));
		assertTrue(run("Unlisted JAR.*", classPath).contains("Unlisted JAR in Kraken bundle"));
	}

	private void writeBundle(Path bundle, int revision, String pluginSha) throws Exception
	{
		// The manifest also carries the digest of the client JAR under test, so it has to be
		// rewritten whenever that JAR changes.
		Files.writeString(bundle.resolve("bundle.json"), "{\"schema\":1,\"mode\":\"api\",\"revision\":" + revision
			+ ",\"clientSha256\":\"" + sha256(JAR) + "\",\"artifacts\":["
			+ "{\"name\":\"kraken-api-1.0.jar\",\"role\":\"api\",\"sha256\":\"" + sha256(bundle.resolve("kraken-api-1.0.jar")) + "\"},"
			+ "{\"name\":\"bundle-plugin.jar\",\"role\":\"plugin\",\"sha256\":\"" + pluginSha + "\"}]}");
	}

	/** Runs the JAR until a log line matches {@code until}, the process ends or 60 s pass; answers the log. */
	private String run(String until, List<String> classPath, String... properties) throws Exception
	{
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Duser.home=" + dir.resolve("home"), "-Dstandin.scenario=" + SCENARIO));
		// The bundle property is added only after bundle.json has been written, so the start test
		// runs without a bundle.
		if (Files.exists(dir.resolve("bundle/bundle.json")))
		{
			command.add("-Drunelite.kraken.bundle=" + dir.resolve("bundle"));
		}
		command.addAll(List.of(properties));
		List<String> path = new ArrayList<>(List.of(JAR.toAbsolutePath().toString()));
		path.addAll(classPath);
		// The client JAR comes first on the classpath, then any extra entries, joined with the
		// platform's separator.
		command.addAll(List.of("-cp", String.join(File.pathSeparator, path), RuneLiteHeadless.class.getName()));

		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder log = new StringBuilder();
		Thread reader = new Thread(() ->
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				for (String line; (line = in.readLine()) != null; )
				{
					synchronized (log)
					{
						log.append(line).append('\n');
						// Each line is matched on its own with a leading ".*", so notifyAll wakes
						// the waiter as soon as the line arrives.
						if (line.matches(".*" + until))
						{
							log.notifyAll();
						}
					}
				}
			}
			catch (Exception ignored)
			{
				// the process was stopped
			}
		});
		reader.start();
		long end = System.currentTimeMillis() + 60_000;
		synchronized (log)
		{
			// The whole log is matched with DOTALL. The wait is capped at 200 ms, so process exit
			// and the deadline are rechecked even if no notify comes.
			while (process.isAlive() && !log.toString().matches("(?s).*" + until + ".*") && System.currentTimeMillis() < end)
			{
				log.wait(200);
			}
		}
		// The process is killed even after a match. The reader is then joined for up to 5 s so the
		// last lines get appended before the log is returned.
		process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		reader.join(5_000);
		synchronized (log)
		{
			return log.toString();
		}
	}

	private static String sha256(Path file) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))
		{
			// Masking makes each byte unsigned, and it is printed as two hex digits: 32 bytes give
			// 64 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
