/*
 * Runs the KrakenRepositories workflow end to end against a loopback HTTPS server. The server
 * answers from the shared files and moves maps, and auth records the Authorization header each
 * path received. start builds the certificate, the injector, the server and an Ed25519 key pair,
 * then initialises the repositories and waits for a ready snapshot. Each test fills the maps,
 * drives the code through JSON commands, and polls snapshot until it is idle and matches. Plugin
 * JARs are compiled at run time from source written into the temporary directory. KrakenAccount
 * sign-in is checked the same way through the account member of the snapshot.
 */
package net.runelite.client.headless;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;
import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KrakenRepositoriesTest
{
	/**
	 * Temporary directory that serves as user.home, as the bundle directory, and as the root for
	 * generated sources and class output.
	 */
	static Path tmp;
	static PluginManager plugins;
	static HttpsServer server;
	static String base;
	/**
	 * Maps a path to the body served with 200; a path found neither here nor in moves gets 404.
	 */
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * moves maps a path to a Location header sent with 302 and is checked before files; auth holds
	 * the last Authorization header per path, stored as the text "null" when none was sent.
	 */
	static final Map<String, String> moves = new ConcurrentHashMap<>(), auth = new ConcurrentHashMap<>();
	static KeyPair keys;
	/**
	 * A proxy of Client whose getRevision returns 222 and whose other methods all return null.
	 */
	static Client game;

	/** HTTPS on loopback with a test certificate, trusted through javax.net.ssl.trustStore. */
	@BeforeAll
	static void start() throws Exception
	{
		tmp = Files.createTempDirectory("kraken");
		System.setProperty("user.home", tmp.toString());
		String p12 = tmp.resolve("tls.p12").toString();
		assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
			"-keyalg", "EC", "-alias", "t", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
			"-keystore", p12, "-storepass", "changeit").inheritIO().start().waitFor());
		// The same store is used as the key store and the trust store, so the default SSL context
		// both presents the certificate and accepts it; these properties must be set before
		// SSLContext.getDefault is first called, because that context is built only once.
		for (String kind : List.of("trustStore", "keyStore"))
		{
			System.setProperty("javax.net.ssl." + kind, p12);
			System.setProperty("javax.net.ssl." + kind + "Password", "changeit");
		}
		// RuneLite.getInjector reads a private static field, so a plain Guice injector is put
		// there by reflection before anything is requested from it.
		Field injector = RuneLite.class.getDeclaredField("injector");
		injector.setAccessible(true);
		injector.set(null, Guice.createInjector());
		plugins = RuneLite.getInjector().getInstance(PluginManager.class);
		// Port 0 lets the system choose a free port; base is built from the port actually bound
		// once the server has started.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// String.valueOf turns a missing header into "null", which is what the token test
			// expects for the redirect target.
			auth.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			byte[] body = files.get(path);
			exchange.getResponseHeaders().add("Content-Type", path.contains(".json") ? "application/json" : "text/plain");
			if (moves.containsKey(path))
			{
				exchange.getResponseHeaders().add("Location", moves.get(path));
			}
			// A moved path answers 302 even if it also has a body; otherwise no body means 404,
			// and a length of -1 sends no response body. For example, /bad/loop.json has only a
			// move to "loop.json", so every request for it is redirected back to itself.
			exchange.sendResponseHeaders(moves.containsKey(path) ? 302 : body == null ? 404 : 200, body == null ? -1 : body.length);
			exchange.getResponseBody().write(body == null ? new byte[0] : body);
			exchange.close();
		});
		server.start();
		base = "https://127.0.0.1:" + server.getAddress().getPort();
		keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		// The bundle revision, 222, matches what the client proxy returns from getRevision.
		Files.writeString(tmp.resolve("bundle.json"), "{\"revision\":222}");
		System.setProperty("runelite.kraken.bundle", tmp.toString());
		game = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[]{Client.class},
			(proxy, method, args) -> method.getName().equals("getRevision") ? 222 : null);
		KrakenRepositories.init(plugins, game);
		// The tests begin only after an idle snapshot reports ready as true.
		await(s -> s.get("ready").getAsBoolean());
	}

	@AfterAll
	static void stop()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
		System.clearProperty("runelite.kraken.bundle");
	}

	/**
	 * Walks one repository through preview, review, approval, disable, a second init, enable,
	 * refresh and remove.
	 */
	@Test
	void reviewedRepositoryLoadsAndSurvivesRestart() throws Exception
	{
		Path source = tmp.resolve("src/kt/ProbePlugin.java");
		Files.createDirectories(source.getParent());
		// The java.io.File field is what the review is expected to flag as "Uses files".
		Files.writeString(source, "package kt; @net.runelite.client.plugins.PluginDescriptor(name = \"Probe\")"
			+ " public class ProbePlugin extends net.runelite.client.plugins.Plugin { java.io.File file; }");
		byte[] probe = build(source.getParent());
		files.put("/job/probe.jar", probe);
		// The manifest names the artifact only as probe.jar, and the JAR is served beside the
		// manifest under /job/.
		files.put("/job/repo.json", signed(manifest("probe.jar", sha(probe)), true).getBytes(UTF_8));
		command("preview", "url", base + "/job/repo.json");
		// Preview ends with exactly one pending review entry, and its id is used by every later
		// command.
		JsonObject review = await(s -> s.getAsJsonArray("pending").size() == 1).getAsJsonArray("pending").get(0).getAsJsonObject();
		assertTrue(review.getAsJsonArray("flags").toString().contains("Uses files"));
		String id = review.get("id").getAsString();
		command("approve", "id", id);
		await(s -> s.getAsJsonArray("repositories").size() == 1);
		assertTrue(plugins.isPluginActive(probe()));
		command("disable", "id", id);
		await(s -> s.toString().contains("\"status\":\"Disabled\""));
		// probe returns null once no registered plugin has the class kt.ProbePlugin.
		assertNull(probe());
		// A restart reads repositories.json again; enabling then loads the cached JAR.
		KrakenRepositories.init(plugins, game);
		command("enable", "id", id);
		await(s -> s.toString().contains("\"enabled\":true"));
		assertTrue(plugins.isPluginActive(probe()));
		command("refresh", "id", id);
		// Refreshing a repository whose manifest and JAR are unchanged reports "unchanged" and
		// leaves nothing pending.
		await(s -> s.toString().contains("unchanged") && s.getAsJsonArray("pending").size() == 0);
		command("remove", "id", id);
		await(s -> s.getAsJsonArray("repositories").size() == 0);
		assertNull(probe());
		// Removing the last repository leaves an empty JSON array as the saved list.
		assertEquals("[]", Files.readString(RuneLite.RUNELITE_DIR.toPath().resolve("kraken/mobile-external/repositories.json")));
	}

	/**
	 * Each case previews one URL and waits for an idle snapshot whose error is exactly the
	 * expected text, prefixed with the stage that rejected it.
	 */
	@Test
	void rejectedRepositoriesEndWithTheirMessage() throws Exception
	{
		// A JAR whose only entry climbs out of its directory with "../".
		byte[] dots = jarOf(Map.of("../evil.txt", new byte[1]));
		files.put("/bad/dots.jar", dots);
		// The signature covers the body plus a trailing space, so it does not verify against the
		// body that is sent.
		files.put("/bad/sig.json", signed(manifest("dots.jar", sha(dots)), false).getBytes(UTF_8));
		// An unsigned manifest whose hash is of a single zero byte rather than of the served JAR.
		files.put("/bad/sha.json", manifest("dots.jar", sha(new byte[1])).getBytes(UTF_8));
		// The hash is correct here, so only the archive entry check can reject it.
		files.put("/bad/dots.json", manifest("dots.jar", sha(dots)).getBytes(UTF_8));
		// Carries a signature but none of the other signed fields.
		files.put("/bad/part.json", "{\"signature\":\"AA==\"}".getBytes(UTF_8));
		// One byte over the manifest limit.
		files.put("/bad/big.json", new byte[KrakenRepositories.MANIFEST_LIMIT + 1]);
		// A redirect to plain HTTP, rejected with the same message as a direct HTTP URL.
		moves.put("/bad/down.json", "http://127.0.0.1:1/repo.json");
		// A relative Location that resolves to the same path, so the redirects never end.
		moves.put("/bad/loop.json", "loop.json");
		String https = "Use an HTTPS URL without embedded credentials or a fragment", fetch = "Fetching manifest from 127.0.0.1: ";
		// The plain HTTP URL and the URL with user and password are refused before any request,
		// under "Preparing repository"; the other cases fail while fetching, verifying or
		// checking.
		String[][] cases = {
			{base + "/bad/sig.json", "Verifying manifest: Manifest signature is invalid"},
			{base + "/bad/sha.json", "Checking plugin 1/1: Plugin SHA-256 does not match manifest"},
			{"http://127.0.0.1:1/repo.json", "Preparing repository: " + https},
			{base + "/bad/dots.json", "Checking plugin 1/1: Invalid archive entry"},
			{base + "/bad/part.json", "Verifying manifest: Incomplete signed manifest"},
			{base + "/bad/down.json", fetch + https},
			{base + "/bad/loop.json", fetch + "Too many download redirects"},
			{base + "/bad/big.json", fetch + "Download exceeds size limit"},
			{"https://u:p@127.0.0.1/", "Preparing repository: " + https},
			{"https://127.0.0.1:1/", fetch + "Connection refused or unavailable. Check the reverse proxy and server port."}};
		for (String[] test : cases)
		{
			command("preview", "url", test[0]);
			await(s -> error(s).equals(test[1]));
		}
	}

	@Test
	void tokenStaysWithManifestOriginAndReadsAreBounded() throws Exception
	{
		files.put("/end", "ok".getBytes(UTF_8));
		moves.put("/token", "https://localhost:" + server.getAddress().getPort() + "/end");
		URI token = URI.create(base + "/token");
		// download gets the same URI twice and the token "secret"; the 302 from /token leads to
		// /end, whose body "ok" is returned.
		assertEquals("ok", new String(KrakenRepositories.download(token, token, "secret", 2), UTF_8));
		assertEquals("Bearer secret null", auth.get("/token") + " " + auth.get("/end"));
		// A stream exactly at the limit is read whole, while one byte more throws Rejected.
		assertEquals(10, KrakenRepositories.bounded(new ByteArrayInputStream(new byte[10]), 10).length);
		assertEquals("Download or archive entry exceeds size limit", assertThrows(KrakenRepositories.Rejected.class,
			() -> KrakenRepositories.bounded(new ByteArrayInputStream(new byte[11]), 10)).getMessage());
	}

	@Test
	void signInIsRefusedWithDiagnosticAndCancelStopsIt() throws Exception
	{
		Path stored = RuneLite.RUNELITE_DIR.toPath().resolve("kraken/account.json");
		// A stored session whose issuedAt is the current time, read by KrakenAccount.init.
		Files.writeString(stored, "{\"accessToken\":\"a\",\"refreshToken\":\"r\",\"expiresIn\":3600,\"issuedAt\":" + System.currentTimeMillis() + "}");
		// runtime builds the account runtime directory; the finally block clears this property
		// again.
		System.setProperty("runelite.kraken.account", runtime().toString());
		// A listening socket that never accepts: connections wait in its backlog of 5 but get no
		// reply.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			KrakenAccount.init(plugins);
			// Restoring the stored session fails to connect, and the error names the stage, the
			// host and the exception type, while the account stays available but signed out.
			account(a -> a.get("available").getAsBoolean() && !a.get("signedIn").getAsBoolean()
				&& error(a).contains("[Restoring Kraken account session: host 127.0.0.1, ConnectException"));
			command("account.login", "", "");
			account(a -> error(a).startsWith("Discord code exchange could not be completed. [Discord code exchange: host 127.0.0.1, ConnectException")
				&& a.toString().contains("\"network\":{\"operation\":\"Discord code exchange\",\"host\":\"127.0.0.1\""));
			// Enabling a plugin by class name is refused unless it is a verified account plugin.
			command("account.enable", "className", "kt.ProbePlugin");
			account(a -> error(a).startsWith("Only verified Kraken account plugins"));
			command("account.logout", "", "");
			// Logout deletes the stored session file and leaves the account idle.
			account(a -> !Files.exists(stored) && !a.get("busy").getAsBoolean());
			// Any answer of the API is a refusal, recorded with its status and format.
			System.setProperty("kraken.account.api", base + "/api.json/");
			KrakenAccount.init(plugins);
			command("account.login", "", "");
			account(a -> error(a).endsWith("[Discord code exchange: host 127.0.0.1, HTTP 404, JSON response]"));
			// An API that never answers keeps the sign-in busy until it is cancelled.
			System.setProperty("kraken.account.api", "http://127.0.0.1:" + silent.getLocalPort());
			KrakenAccount.init(plugins);
			command("account.login", "", "");
			account(a -> a.get("busy").getAsBoolean() && a.toString().contains("\"host\":\"127.0.0.1\""));
			command("account.cancel", "", "");
			// Cancelling ends the busy state and clears the error.
			account(a -> !a.get("busy").getAsBoolean() && error(a).isEmpty());
		}
		finally
		{
			System.clearProperty("runelite.kraken.account");
			System.clearProperty("kraken.account.api");
		}
		// With the runtime property cleared, init reports the account unavailable and login
		// answers with a fixed message.
		KrakenAccount.init(plugins);
		account(a -> !a.get("available").getAsBoolean());
		command("account.login", "", "");
		account(a -> error(a).equals("The Kraken account is unavailable in this build."));
	}

	/**
	 * Two enabled repositories are written straight to disk, and init must still restore the
	 * second one although loading the first fails.
	 */
	@Test
	void startupRestoresTheOtherRepositoriesWhenOneCannotLink() throws Exception
	{
		Path broken = Files.createDirectories(tmp.resolve("src/kb/kb"));
		Files.writeString(broken.resolve("Base.java"), "package kb; public class Base extends net.runelite.client.plugins.Plugin {}");
		Files.writeString(broken.resolve("BrokenPlugin.java"), "package kb; @net.runelite.client.plugins.PluginDescriptor(name = \"Broken\") public class BrokenPlugin extends Base {}");
		// Without its superclass, linking BrokenPlugin throws NoClassDefFoundError.
		Map<String, byte[]> classes = classes(broken);
		classes.remove("kb/Base.class");
		Path good = Files.createDirectories(tmp.resolve("src/kg/kg"));
		Files.writeString(good.resolve("GoodPlugin.java"), "package kg; @net.runelite.client.plugins.PluginDescriptor(name = \"Good\") public class GoodPlugin extends net.runelite.client.plugins.Plugin {}");
		Path root = RuneLite.RUNELITE_DIR.toPath().resolve("kraken/mobile-external");
		// broken first, so the one after it is restored only if startup goes on past it
		Map<String, byte[]> jars = new LinkedHashMap<>();
		// This JAR holds only kb/BrokenPlugin.class.
		jars.put("broken", jarOf(classes));
		jars.put("good", build(good));
		StringBuilder saved = new StringBuilder();
		for (Map.Entry<String, byte[]> repo : jars.entrySet())
		{
			// Each JAR is stored as "<sha256>.jar" and listed with that hash as its artifact.
			Files.write(root.resolve(sha(repo.getValue()) + ".jar"), repo.getValue());
			// The first entry opens the array with "[" and each later one is joined with ","; the
			// closing "]" is added when the file is written.
			saved.append(saved.length() == 0 ? "[" : ",").append("{\"id\":\"").append(repo.getKey()).append("\",\"url\":\"").append(base)
				.append("/").append(repo.getKey()).append(".json\",\"enabled\":true,\"artifacts\":[{\"sha256\":\"").append(sha(repo.getValue())).append("\"}]}");
		}
		Files.writeString(root.resolve("repositories.json"), saved + "]");
		KrakenRepositories.init(plugins, game);
		// Passing needs both the load-failure status of the broken repository and an active
		// kg.GoodPlugin.
		await(s -> s.toString().contains("Load failed; refresh or disable this repository")
			&& plugins.getPlugins().stream().anyMatch(p -> p.getClass().getName().equals("kg.GoodPlugin") && plugins.isPluginActive(p)));
		// Removing both repositories leaves an empty list for any later test.
		command("remove", "id", "broken");
		command("remove", "id", "good");
		await(s -> s.getAsJsonArray("repositories").size() == 0);
	}

	static Plugin probe()
	{
		return plugins.getPlugins().stream().filter(p -> p.getClass().getName().equals("kt.ProbePlugin")).findFirst().orElse(null);
	}

	/**
	 * Builds the command JSON by plain concatenation, so values must not contain quotes or
	 * backslashes; account commands pass an empty key and value, giving a member named "".
	 */
	static void command(String action, String key, String value)
	{
		KrakenRepositories.command("{\"action\":\"" + action + "\",\"" + key + "\":\"" + value + "\"}");
	}

	/** Waits for an idle snapshot that meets the condition. */
	static JsonObject await(Predicate<JsonObject> done) throws InterruptedException
	{
		// Up to 600 checks 25 ms apart, about 15 seconds in all; the sleep sits in the update
		// clause, so it runs only after a failed check. A snapshot without busy, or with busy
		// true, never passes.
		for (int i = 0; i < 600; i++, Thread.sleep(25))
		{
			JsonObject s = JsonParser.parseString(KrakenRepositories.snapshot()).getAsJsonObject();
			if (s.has("busy") && !s.get("busy").getAsBoolean() && done.test(s))
			{
				return s;
			}
		}
		// The failure message carries the latest snapshot.
		throw new AssertionError("Timed out at " + KrakenRepositories.snapshot());
	}

	/**
	 * The account checks compare this with the empty string when there is no error.
	 */
	static String error(JsonObject s)
	{
		return s.get("error").getAsString();
	}

	/**
	 * Applies the condition to the nested account object, while await still requires the outer
	 * snapshot to be idle.
	 */
	static JsonObject account(Predicate<JsonObject> done) throws InterruptedException
	{
		return await(s -> done.test(s.getAsJsonObject("account"))).getAsJsonObject("account");
	}

	/** The runtime directory that `mvn package` builds, made here from account-runtime/. */
	static Path runtime() throws Exception
	{
		// Compiles the account-runtime sources, found relative to the working directory, into a
		// JAR saved as kraken-account.bin, with a manifest carrying its SHA-256.
		Path dir = Files.createDirectories(tmp.resolve("account"));
		byte[] bin = build(Path.of("account-runtime"));
		Files.write(dir.resolve("kraken-account.bin"), bin);
		Files.writeString(dir.resolve("manifest.json"), "{\"schema\":1,\"upstreamClient\":\"t\",\"artifacts\":[{\"name\":\"kraken-account.bin\",\"sha256\":\"" + sha(bin) + "\"}]}");
		Files.writeString(dir.resolve("entries.json"), "{\"KrakenApiClient.<init>(Lnet/runelite/client/plugins/kraken/http/model/DiscordTokenResponse;ZI)V\":5}");
		return dir;
	}

	/**
	 * A one-plugin repository manifest whose artifact URL is the given bare name.
	 */
	static String manifest(String jar, String sha)
	{
		return "{\"repository\":{\"name\":\"KT\"},\"plugins\":[{\"name\":\"Probe\",\"artifact\":{\"url\":\"" + jar + "\",\"sha256\":\"" + sha + "\"}}]}";
	}

	/** Signed with the raw 32-byte key; an invalid signature signs other bytes. */
	static String signed(String body, boolean valid) throws Exception
	{
		Signature signer = Signature.getInstance("Ed25519");
		signer.initSign(keys.getPrivate());
		// With valid false, a space is appended only to the bytes signed, while signedManifest
		// still carries the unchanged body.
		signer.update((valid ? body : body + " ").getBytes(UTF_8));
		Base64.Encoder b64 = Base64.getEncoder();
		// getEncoded returns the 44-byte X.509 form of the Ed25519 key; bytes 12 to 44 are the
		// 32-byte raw key after its fixed 12-byte header.
		return "{\"signedManifest\":\"" + b64.encodeToString(body.getBytes(UTF_8)) + "\",\"publicKey\":\""
			+ b64.encodeToString(Arrays.copyOfRange(keys.getPublic().getEncoded(), 12, 44)) + "\",\"signature\":\"" + b64.encodeToString(signer.sign()) + "\"}";
	}

	static String sha(byte[] data) throws Exception
	{
		// Formats the digest with KrakenRepositories.hex, the text that manifests and stored JAR
		// names carry here.
		return KrakenRepositories.hex(MessageDigest.getInstance("SHA-256").digest(data));
	}

	/** Compiles the sources against the host classes (where Plugin came from) into a JAR. */
	static byte[] build(Path sources) throws Exception
	{
		return jarOf(classes(sources));
	}

	/** The compiled class files by entry name. */
	static Map<String, byte[]> classes(Path sources) throws Exception
	{
		// Each call compiles into a fresh directory under tmp, so outputs of earlier builds never
		// mix in.
		Path out = Files.createTempDirectory(tmp, "classes");
		// The classpath is the location Plugin was loaded from, so the sources compile against the
		// same client classes.
		List<String> args = new ArrayList<>(List.of("-d", out.toString(), "-nowarn", "-cp",
			Path.of(Plugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString()));
		Map<String, byte[]> entries = new HashMap<>();
		try (Stream<Path> walk = Files.walk(sources))
		{
			walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		// Null streams send compiler diagnostics to the standard streams; exit code 0 is required.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(String[]::new)));
		try (Stream<Path> walk = Files.walk(out))
		{
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
			{
				// Entry names are relative to the output root and use '/' separators, as JAR
				// entries need, even where the platform separator is '\'.
				entries.put(out.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
			}
		}
		return entries;
	}

	static byte[] jarOf(Map<String, byte[]> entries) throws IOException
	{
		// Writes one entry per key in the map's iteration order and adds no manifest; a
		// LinkedHashMap keeps its order, a HashMap gives none.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes))
		{
			for (Map.Entry<String, byte[]> entry : entries.entrySet())
			{
				jar.putNextEntry(new ZipEntry(entry.getKey()));
				jar.write(entry.getValue());
			}
		}
		return bytes.toByteArray();
	}
}
