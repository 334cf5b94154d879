/*
 * Manages external plugin repositories end to end. A preview downloads an HTTPS manifest, checks
 * an optional Ed25519 signature, then downloads each listed JAR, checks its hash, scans it and
 * caches it under its SHA-256. The result waits in PENDING until an approve command moves it into
 * REPOS and loads its plugins through a per-repository URLClassLoader. Both maps are changed by
 * tasks on one daemon worker thread, while callers read a JSON string that publish rebuilds after
 * each change. Plugin registration runs on the Swing thread through invokeAndWait, and init must
 * run before non-account commands are accepted.
 */
package net.runelite.client.headless;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ExternalPluginsChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;

/** Fetches, verifies, stores and hot-loads external plugins from HTTPS manifests. */
public final class KrakenRepositories
{
	/**
	 * Byte cap (1 MiB) applied to the manifest download and again to a signed manifest body after
	 * base64 decoding.
	 */
	static final int MANIFEST_LIMIT = 1024 * 1024;
	/**
	 * Byte cap (64 MiB) for each artifact download and for each single entry read during archive
	 * inspection.
	 */
	static final int JAR_LIMIT = 64 * 1024 * 1024;
	private static final Gson GSON = new Gson();
	/**
	 * A single thread runs init's restore and every queued command in submission order, so they
	 * never overlap. It is a daemon thread, so it does not keep the JVM alive.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r ->
	{
		Thread t = new Thread(r, "kraken-repositories");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Installed repositories keyed by id in insertion order; save writes exactly these values to
	 * repositories.json.
	 */
	private static final Map<String, Repo> REPOS = new LinkedHashMap<>();
	/**
	 * Previewed repositories awaiting approve or cancel; never persisted, and preview keeps at
	 * most one entry per URL.
	 */
	private static final Map<String, Repo> PENDING = new LinkedHashMap<>();
	/**
	 * Last published JSON, volatile so snapshot on another thread reads the newest string; this
	 * initial value is served until the restore task first publishes.
	 */
	private static volatile String state = "{\"ready\":false,\"repositories\":[],\"pending\":[]}";
	private static PluginManager manager;
	private static Client client;
	private static Path root;
	private static String error = "";
	/**
	 * Current step label shown to the UI; failureMessage also uses it as the prefix of an error.
	 */
	private static volatile String stage = "";
	private static boolean busy;

	private KrakenRepositories()
	{
	}

	/**
	 * Sets the shared references synchronously, then queues the restore of saved repositories on
	 * the worker. A failure to activate one repository only marks that repository and does not
	 * stop the others.
	 */
	public static void init(PluginManager pluginManager, Client game)
	{
		manager = pluginManager;
		client = game;
		KrakenAccount.init(pluginManager);
		// root is assigned before the restore task runs, so commands are accepted at once; they
		// still run after the restore because the worker executes tasks in order.
		root = RuneLite.RUNELITE_DIR.toPath().resolve("kraken/mobile-external");
		WORKER.execute(() ->
		{
			try
			{
				Files.createDirectories(root);
				// The marker is written by activate before plugins start and deleted in its
				// finally block, so its presence means a previous process stopped mid-startup;
				// enabled repositories are then left unloaded.
				boolean crashLoop = Files.exists(root.resolve("loading"));
				Path file = root.resolve("repositories.json");
				if (Files.exists(file))
				{
					Repo[] items = GSON.fromJson(Files.readString(file), Repo[].class);
					for (Repo repo : items)
					{
						// plugins is transient and not read from the file, so it is reset to an
						// empty list before activate adds to it.
						repo.plugins = new ArrayList<>();
						REPOS.put(repo.id, repo);
						if (repo.enabled && !crashLoop)
						{
							try
							{
								activate(repo, null);
							}
							catch (Exception | LinkageError e)
							{
								repo.status = "Load failed; refresh or disable this repository";
							}
						}
						else
						{
							repo.status = crashLoop ? "Startup interrupted previously; enable to retry" : "Disabled";
						}
					}
				}
			}
			catch (Exception e)
			{
				// A read or parse failure ends the restore; repositories already put into REPOS
				// stay there.
				error = "Could not restore external repositories";
			}
			publish();
		});
	}

	/**
	 * Reparses the stored state on every call and adds the current account section before
	 * returning it.
	 */
	public static String snapshot()
	{
		JsonObject value = GSON.fromJson(state, JsonObject.class);
		value.add("account", KrakenAccount.snapshot());
		return GSON.toJson(value);
	}

	/**
	 * Parses on the caller's thread; account actions are answered directly, while all others are
	 * queued and return {"queued":true} at once, with the outcome visible later through snapshot.
	 */
	public static String command(String json)
	{
		JsonObject command;
		try
		{
			command = GSON.fromJson(json, JsonObject.class);
		}
		catch (RuntimeException e)
		{
			return "{\"error\":\"Invalid request\"}";
		}
		if (text(command, "action").startsWith("account."))
		{
			return KrakenAccount.command(command);
		}
		if (root == null)
		{
			return "{\"error\":\"Game is not ready\"}";
		}
		WORKER.execute(() ->
		{
			// Clearing error here means a message stays visible until the next command starts;
			// finally resets busy and stage and publishes either outcome.
			busy = true;
			error = "";
			stage = "Preparing repository";
			publish();
			try
			{
				String action = text(command, "action");
				String id = text(command, "id");
				switch (action)
				{
					case "preview":
						preview(text(command, "url"), text(command, "token"));
						break;
					case "refresh":
						// Refresh reruns preview on the stored URL, so a changed manifest lands in
						// PENDING as a new review.
						preview(require(REPOS, id).url, text(command, "token"));
						break;
					case "approve":
					{
						// The new repository is activated before the old one is dropped, so
						// activate can swap the old plugins out itself. If activate throws, both
						// the old entry and the pending review stay in place.
						Repo repo = require(PENDING, id);
						// A matching URL marks the installed repository that this review updates.
						Repo old = REPOS.values().stream().filter(r -> r.url.equals(repo.url)).findFirst().orElse(null);
						repo.enabled = true;
						activate(repo, old);
						if (old != null)
						{
							REPOS.remove(old.id);
						}
						REPOS.put(repo.id, repo);
						PENDING.remove(id);
						save();
						break;
					}
					case "cancel":
						PENDING.remove(id);
						break;
					case "disable":
					{
						Repo repo = require(REPOS, id);
						unload(repo);
						repo.enabled = false;
						repo.status = "Disabled";
						save();
						break;
					}
					case "enable":
					{
						Repo repo = require(REPOS, id);
						// Activation comes first, so enabled is set and saved only after a
						// successful load.
						activate(repo, null);
						repo.enabled = true;
						save();
						break;
					}
					case "remove":
					{
						Repo repo = require(REPOS, id);
						unload(repo);
						REPOS.remove(id);
						// Also discards any pending review for the same URL, so it cannot be
						// approved after removal.
						PENDING.values().removeIf(r -> r.url.equals(repo.url));
						save();
						break;
					}
					default:
						// This is a plain IOException, so failureMessage yields "Preparing
						// repository: Failed (IOException). ..." rather than the text given here.
						throw new IOException("Unknown command");
				}
			}
			catch (Exception | LinkageError e)
			{
				error = failureMessage(stage, e);
			}
			finally
			{
				busy = false;
				stage = "";
				publish();
			}
		});
		return "{\"queued\":true}";
	}

	/**
	 * Publishes after each step change so a polling UI sees long downloads and plugin starts as
	 * they happen.
	 */
	private static void progress(String value)
	{
		stage = value;
		publish();
	}

	/**
	 * Walks the cause chain outermost first, using an identity set so a cyclic chain ends. The
	 * first link matching a known type picks the message, a Rejected message is shown verbatim,
	 * and otherwise the innermost cause's class is named. Example: step "Verifying manifest" with
	 * a JsonParseException inside a wrapper gives "Verifying manifest: Response is not a valid
	 * manifest JSON object."
	 */
	static String failureMessage(String step, Throwable failure)
	{
		List<Throwable> chain = new ArrayList<>();
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		Throwable cause = failure;
		while (cause != null && seen.add(cause))
		{
			chain.add(cause);
			cause = cause.getCause();
		}
		String detail = null;
		for (Throwable link : chain)
		{
			if (link instanceof Rejected)
			{
				detail = link.getMessage();
				break;
			}
			if (link instanceof UnknownHostException)
			{
				detail = "DNS lookup failed. Check the hostname and your network.";
				break;
			}
			if (link instanceof SocketTimeoutException)
			{
				detail = "Connection timed out. Try cellular or check the reverse proxy and router access.";
				break;
			}
			if (link instanceof NoRouteToHostException)
			{
				detail = "Server is unreachable. Check routing, VPN and Local Network permission.";
				break;
			}
			if (link instanceof ConnectException)
			{
				detail = "Connection refused or unavailable. Check the reverse proxy and server port.";
				break;
			}
			if (link instanceof SSLException)
			{
				detail = "HTTPS negotiation failed. Check the certificate chain and device clock.";
				break;
			}
			if (link instanceof JsonParseException)
			{
				detail = "Response is not a valid manifest JSON object.";
				break;
			}
			if (link instanceof GeneralSecurityException)
			{
				detail = "Manifest signature verification failed (" + link.getClass().getSimpleName() + ").";
				break;
			}
			if (link instanceof ZipException)
			{
				detail = "Downloaded plugin is not a readable JAR archive.";
				break;
			}
		}
		Throwable root = chain.isEmpty() ? failure : chain.get(chain.size() - 1);
		if (detail == null)
		{
			detail = "Failed (" + root.getClass().getSimpleName() + "). Check plugin dependencies and the bundled API version.";
		}
		// A blank or null step falls back to the prefix "Repository".
		return (step == null || step.isBlank() ? "Repository" : step) + ": " + detail;
	}

	/**
	 * Throws Rejected so the message is shown as-is, for instance when an earlier queued command
	 * already removed the id.
	 */
	private static Repo require(Map<String, Repo> map, String id) throws Rejected
	{
		Repo repo = map.get(id);
		if (repo == null)
		{
			throw new Rejected("Repository or review no longer exists");
		}
		return repo;
	}

	/**
	 * Returns "" when the object is null, the member is absent or the member is JSON null, so
	 * callers can test with isEmpty or isBlank.
	 */
	static String text(JsonObject object, String name)
	{
		return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
	}

	static URI validUrl(String value) throws Rejected
	{
		try
		{
			URI uri = URI.create(value);
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null)
			{
				throw new Rejected("Use an HTTPS URL without embedded credentials or a fragment");
			}
			return uri;
		}
		catch (IllegalArgumentException e)
		{
			throw new Rejected("Invalid repository URL");
		}
	}

	static boolean sameOrigin(URI a, URI b)
	{
		return a.getScheme().equalsIgnoreCase(b.getScheme()) && a.getHost().equalsIgnoreCase(b.getHost())
			&& (a.getPort() == -1 ? 443 : a.getPort()) == (b.getPort() == -1 ? 443 : b.getPort());
	}

	static byte[] download(URI url, URI origin, String token, int limit) throws IOException
	{
		// The default factory opens a real connection; the other overload takes any factory in its
		// place.
		return download(url, origin, token, limit, target -> (HttpURLConnection) target.openConnection());
	}

	/**
	 * Follows redirects by hand so every hop is revalidated. A 10-minute deadline spans all hops
	 * and reads. Any status other than the listed redirects or 200 is rejected with its code.
	 */
	static byte[] download(URI url, URI origin, String token, int limit, ConnectionFactory factory) throws IOException
	{
		URI current = url;
		long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
		// Up to six requests are made, so a sixth consecutive redirect response ends in "Too many
		// download redirects".
		for (int i = 0; i < 6; i++)
		{
			validUrl(current.toString());
			HttpURLConnection connection = factory.open(current.toURL());
			connection.setConnectTimeout(15_000);
			connection.setReadTimeout(15_000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("User-Agent", "kraken-client");
			// The bearer token is sent only while the request stays on the manifest's origin, so
			// redirects or artifacts on another host receive no Authorization header.
			if (!token.isEmpty() && sameOrigin(origin, current))
			{
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			try
			{
				int code = connection.getResponseCode();
				if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
				{
					String location = connection.getHeaderField("Location");
					if (location == null)
					{
						throw new Rejected("Redirect has no destination");
					}
					// Resolving against the current URL lets a relative Location such as
					// "/v2/m.json" work.
					current = current.resolve(location);
					continue;
				}
				if (code != 200)
				{
					throw new Rejected("Repository download returned HTTP " + code);
				}
				// An unknown length (-1) passes this early check; bounded still enforces the real
				// limit while reading.
				if (connection.getContentLengthLong() > limit)
				{
					throw new Rejected("Download exceeds size limit");
				}
				try (InputStream input = connection.getInputStream())
				{
					return bounded(input, limit, deadline);
				}
			}
			finally
			{
				// Runs on the redirect path too, so each hop's connection is released before the
				// next opens.
				connection.disconnect();
			}
		}
		throw new Rejected("Too many download redirects");
	}

	static byte[] bounded(InputStream input, int limit) throws IOException
	{
		return bounded(input, limit, Long.MAX_VALUE);
	}

	/**
	 * Reads in 64 KiB chunks and checks the deadline after each read; a single blocking read is
	 * limited only by the connection's read timeout. The sum is computed as a long, so a limit
	 * near Integer.MAX_VALUE cannot overflow. Example: with limit 1,048,576, sixteen full chunks
	 * pass and one more byte throws.
	 */
	private static byte[] bounded(InputStream input, int limit, long deadline) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int read;
		while ((read = input.read(buffer)) != -1)
		{
			if (System.nanoTime() > deadline)
			{
				throw new Rejected("Download timed out");
			}
			if ((long) output.size() + read > limit)
			{
				throw new Rejected("Download or archive entry exceeds size limit");
			}
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * Accepts two forms. The first is a signed envelope whose base64 signedManifest body is
	 * verified against publicKey and signature and then parsed. The second is a plain manifest
	 * object, used as-is. For signed manifests the fingerprint is the uppercase hex SHA-256 of the
	 * encoded public key, and for plain ones it is "". A body that parses to JSON null yields
	 * null, which preview rejects.
	 */
	static JsonObject decode(byte[] data, Repo repo) throws Exception
	{
		JsonElement parsed = new JsonParser().parse(new String(data, StandardCharsets.UTF_8));
		if (parsed == null || !parsed.isJsonObject())
		{
			throw new Rejected("Manifest must be a JSON object");
		}
		JsonObject root = parsed.getAsJsonObject();
		if (root == null)
		{
			throw new Rejected("Manifest is empty");
		}
		if (root.has("signedManifest"))
		{
			byte[] key = Base64.getDecoder().decode(text(root, "publicKey"));
			// A 32-byte raw key gets the fixed 12-byte prefix in front, giving the 44-byte form
			// that X509EncodedKeySpec is given; keys of any other length are passed through
			// unchanged.
			if (key.length == 32)
			{
				byte[] full = new byte[44];
				byte[] prefix = {48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0};
				System.arraycopy(prefix, 0, full, 0, prefix.length);
				System.arraycopy(key, 0, full, prefix.length, 32);
				key = full;
			}
			PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(key));
			byte[] body = Base64.getDecoder().decode(text(root, "signedManifest"));
			if (body.length > MANIFEST_LIMIT)
			{
				throw new Rejected("Manifest exceeds size limit");
			}
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(publicKey);
			verifier.update(body);
			if (!verifier.verify(Base64.getDecoder().decode(text(root, "signature"))))
			{
				throw new Rejected("Manifest signature is invalid");
			}
			// preview compares this fingerprint with the installed repository's to report a
			// changed signing key.
			repo.fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded())).toUpperCase(Locale.ROOT);
			return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
		}
		// A signature or key without signedManifest is refused rather than silently treated as an
		// unsigned manifest.
		if (root.has("signature") || root.has("publicKey"))
		{
			throw new Rejected("Incomplete signed manifest");
		}
		repo.fingerprint = "";
		return root;
	}

	/**
	 * Builds a fresh Repo with a random id and fills it from the manifest, downloading and
	 * checking every artifact into the cache. Nothing is loaded here. An unchanged manifest only
	 * refreshes the installed entry's status; anything else becomes a pending review.
	 */
	private static void preview(String link, String token) throws Exception
	{
		URI manifestUrl = validUrl(link);
		Repo repo = new Repo();
		repo.url = manifestUrl.toString();
		repo.id = UUID.randomUUID().toString();
		progress("Fetching manifest from " + manifestUrl.getHost());
		byte[] manifestBytes = download(manifestUrl, manifestUrl, token, MANIFEST_LIMIT);
		progress("Verifying manifest");
		JsonObject manifest = decode(manifestBytes, repo);
		if (manifest == null) {
			throw new Rejected("Signed manifest is empty");
		}
		// The hash covers the raw downloaded bytes, so any byte change, including a new signature,
		// counts as a changed manifest.
		repo.manifestHash = hex(MessageDigest.getInstance("SHA-256").digest(manifestBytes));
		// A missing "repository" member gives null, text then returns "" and the name check
		// rejects it.
		JsonObject metadata = manifest.getAsJsonObject("repository");
		repo.name = text(metadata, "name");
		if (repo.name.isBlank())
		{
			throw new Rejected("Manifest requires a repository name");
		}
		repo.author = text(metadata, "author");
		repo.version = text(metadata, "version");
		JsonArray plugins = manifest.getAsJsonArray("plugins");
		if (plugins == null || plugins.size() == 0 || plugins.size() > 128)
		{
			throw new Rejected("Manifest must list 1 to 128 plugins");
		}
		long total = 0;
		for (JsonElement value : plugins)
		{
			// A non-object entry makes getAsJsonObject throw; a missing artifact object makes text
			// return "", which fails the hash pattern below.
			JsonObject object = value.getAsJsonObject();
			JsonObject artifactObject = object.getAsJsonObject("artifact");
			Artifact artifact = new Artifact();
			artifact.name = text(object, "name");
			artifact.version = text(object, "version");
			// Lowercased because hex() produces lowercase, so an uppercase hash in the manifest
			// still compares equal.
			artifact.sha256 = text(artifactObject, "sha256").toLowerCase(Locale.ROOT);
			if (!artifact.sha256.matches("[a-f0-9]{64}"))
			{
				throw new Rejected("Plugin requires a valid SHA-256");
			}
			URI artifactUrl = manifestUrl.resolve(text(artifactObject, "url"));
			artifact.url = validUrl(artifactUrl.toString()).toString();
			progress("Downloading plugin " + (repo.artifacts.size() + 1) + "/" + plugins.size() + " from " + URI.create(artifact.url).getHost());
			byte[] artifactBytes = download(URI.create(artifact.url), manifestUrl, token, JAR_LIMIT);
			progress("Checking plugin " + (repo.artifacts.size() + 1) + "/" + plugins.size());
			total += artifactBytes.length;
			// A running total across all artifacts, separate from the 64 MiB cap on each one.
			if (total > 128L * 1024 * 1024)
			{
				throw new Rejected("Repository exceeds 128 MB compressed limit");
			}
			// The manifest's size is optional; when present it must equal the downloaded length
			// exactly.
			if (artifactObject.has("size") && artifactObject.get("size").getAsLong() != artifactBytes.length)
			{
				throw new Rejected("Plugin size does not match manifest");
			}
			artifact.size = artifactBytes.length;
			if (!hex(MessageDigest.getInstance("SHA-256").digest(artifactBytes)).equals(artifact.sha256))
			{
				throw new Rejected("Plugin SHA-256 does not match manifest");
			}
			// Cache files are named by hash, so identical JARs share one file. The temp file sits
			// in the same directory, and inspection runs before the move, so a rejected JAR never
			// appears under its cache name; after a successful move the delete finds nothing.
			Path cache = root.resolve(artifact.sha256 + ".jar");
			Path temporary = Files.createTempFile(root, "download-", ".tmp");
			try
			{
				Files.write(temporary, artifactBytes);
				inspectJar(temporary, repo.flags);
				Files.move(temporary, cache, StandardCopyOption.REPLACE_EXISTING);
			}
			finally
			{
				Files.deleteIfExists(temporary);
			}
			repo.artifacts.add(artifact);
		}
		Repo old = REPOS.values().stream().filter(r -> r.url.equals(repo.url)).findFirst().orElse(null);
		if (old != null && old.manifestHash.equals(repo.manifestHash))
		{
			// An unchanged manifest can still belong to an enabled but unloaded repository, e.g.
			// after an interrupted startup, so it is loaded here.
			if (old.enabled && old.loader == null)
			{
				activate(old, null);
			}
			old.status = old.enabled ? old.plugins.size() + " plugins available; unchanged" : "Disabled; unchanged";
			return;
		}
		// A move between signed and unsigned also counts as a key change, since "" differs from
		// any hex fingerprint.
		repo.status = old != null && !old.fingerprint.equals(repo.fingerprint)
			? "Signing key changed; review required"
			: "Review required";
		// A newer preview of the same URL replaces the earlier pending review.
		PENDING.values().removeIf(p -> p.url.equals(repo.url));
		PENDING.put(repo.id, repo);
	}

	static List<String> inspectJar(Path path, Set<String> flags) throws Exception
	{
		return inspectJar(path, flags, false);
	}

	/**
	 * Checks every entry and rejects duplicate, absolute or ".." paths, multi-release layouts,
	 * reserved package prefixes and native libraries. Every file entry is read fully, keeping the
	 * total uncompressed size within 256 MiB. Class files are searched as raw text for descriptor
	 * and API names; plugin candidates are returned, and flags are added to the caller's set.
	 * bundledCatalogue permits the kraken plugin package.
	 */
	static List<String> inspectJar(Path path, Set<String> flags, boolean bundledCatalogue) throws Exception
	{
		List<String> discoveredPlugins = new ArrayList<>();
		Set<String> names = new HashSet<>();
		long expanded = 0;
		try (JarFile jar = new JarFile(path.toFile()))
		{
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				if (!names.add(name) || name.startsWith("/") || Arrays.asList(name.split("/")).contains(".."))
				{
					throw new Rejected("Invalid archive entry");
				}
				if (entry.isDirectory())
				{
					continue;
				}
				if (name.startsWith("META-INF/versions/"))
				{
					throw new Rejected("Multi-release plugin JARs are not supported");
				}
				if (name.startsWith("com/kraken/api/") || name.startsWith("net/runelite/api/") || (!bundledCatalogue && name.startsWith("net/runelite/client/plugins/kraken/")) || name.equals("net/runelite/client/RuneLite.class") || name.equals("client.class") || name.startsWith("org/lwjgl/") || name.startsWith("java/") || name.startsWith("javax/") || name.endsWith(".dylib") || name.endsWith(".dll") || name.endsWith(".so"))
				{
					throw new Rejected("Plugin bundles incompatible platform, API, or native code");
				}
				byte[] bytes;
				try (InputStream input = jar.getInputStream(entry))
				{
					// Each entry's cap is the smaller of JAR_LIMIT and the budget left under 256
					// MiB; e.g. after 250 MiB the next entry may hold at most 6 MiB.
					bytes = bounded(input, (int) Math.min(JAR_LIMIT, 256L * 1024 * 1024 - expanded));
				}
				expanded += bytes.length;
				if (expanded > 256L * 1024 * 1024)
				{
					throw new Rejected("Expanded archive exceeds 256 MB");
				}
				if (name.endsWith(".class"))
				{
					// ISO-8859-1 maps each byte to one char, so ASCII names in the class bytes can
					// be found with contains.
					String constants = new String(bytes, StandardCharsets.ISO_8859_1);
					if (constants.contains("net/runelite/client/plugins/PluginDescriptor"))
					{
						// Drops the 6-character ".class" suffix and turns slashes into dots, e.g.
						// "a/b/C.class" becomes "a.b.C".
						discoveredPlugins.add(name.substring(0, name.length() - 6).replace('/', '.'));
					}
					// Matching is by substring, so any referenced name beginning with these
					// strings sets the flag.
					if (constants.contains("java/lang/ProcessBuilder") || constants.contains("java/lang/Runtime"))
					{
						flags.add("May start programs");
					}
					if (constants.contains("java/net/") || constants.contains("okhttp"))
					{
						flags.add("Uses networking");
					}
					if (constants.contains("java/io/") || constants.contains("java/nio/file/"))
					{
						flags.add("Uses files");
					}
					if (constants.contains("java/lang/reflect/"))
					{
						flags.add("Uses reflection");
					}
					if (constants.contains("ClassLoader") || constants.contains("defineClass"))
					{
						flags.add("May load code at runtime");
					}
				}
			}
		}
		return discoveredPlugins;
	}

	/**
	 * Returns at once if the repository already has a loader. Otherwise it rechecks each cached
	 * JAR, collects candidate classes and skips those whose class name or descriptor name is
	 * already installed, not counting the plugins of the repository being replaced. Plugins are
	 * swapped and started on the Swing thread. On failure the new plugins are removed, the
	 * replaced ones restored, the loader closed and the error rethrown.
	 */
	static void activate(Repo repo, Repo replacing) throws Exception
	{
		if (repo.loader != null)
		{
			return;
		}
		progress("Checking cached plugins");
		if (client.getRevision() != readBundleRevision())
		{
			throw new Rejected("Game revision differs from the bundled Kraken API");
		}
		List<String> names = new ArrayList<>();
		List<URL> urls = new ArrayList<>();
		for (Artifact artifact : repo.artifacts)
		{
			if (!artifact.sha256.matches("[a-f0-9]{64}"))
			{
				throw new Rejected("Invalid cached artifact hash");
			}
			Path file = root.resolve(artifact.sha256 + ".jar");
			// The cached file is hashed again, so a file altered after preview fails before any
			// class is loaded.
			KrakenMobile.verifyFile(file, artifact.sha256);
			// Only the class names are used here; the flags go into a throwaway set.
			names.addAll(inspectJar(file, new LinkedHashSet<>()));
			urls.add(file.toUri().toURL());
		}
		// This class's loader is the parent, so plugin classes link against the same API and
		// Plugin types as the host.
		URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), KrakenRepositories.class.getClassLoader());
		List<Class<?>> classes = new ArrayList<>();
		try
		{
			Set<String> existingNames = new HashSet<>();
			Set<String> existingClasses = new HashSet<>();
			for (Plugin existing : manager.getPlugins())
			{
				// The replaced repository's plugins are left out, so its updated classes and names
				// are not treated as duplicates.
				if (replacing != null && replacing.plugins.contains(existing))
				{
					continue;
				}
				existingClasses.add(existing.getClass().getName());
				existingNames.add(existing.getClass().getAnnotation(PluginDescriptor.class).name());
			}
			for (String name : new LinkedHashSet<>(names))
			{
				progress("Linking " + name);
				// Loads without running static initializers while candidates are still being
				// filtered.
				Class<?> type = Class.forName(name, false, loader);
				PluginDescriptor descriptor = type.getAnnotation(PluginDescriptor.class);
				// The add calls also reserve names, so when two classes here share a descriptor
				// name only the first is kept.
				if (descriptor != null && Plugin.class.isAssignableFrom(type)
					&& existingClasses.add(name) && existingNames.add(descriptor.name()))
				{
					classes.add(type);
				}
			}
			// This tests the candidate list, so a repository whose candidates were all skipped as
			// duplicates still continues with zero classes.
			if (names.isEmpty())
			{
				throw new Rejected("No RuneLite plugin classes found in this repository");
			}
			Files.writeString(root.resolve("loading"), "External plugin startup in progress");
			// The worker blocks until the Swing task ends. An exception thrown inside comes back
			// wrapped, and failureMessage finds the real cause by walking the chain.
			SwingUtilities.invokeAndWait(() ->
			{
				// Snapshot of the registered plugins, used on failure to tell which plugins this
				// attempt added.
				List<Plugin> previous = new ArrayList<>(manager.getPlugins());
				try
				{
					if (replacing != null)
					{
						detach(replacing);
					}
					progress("Initializing " + classes.size() + " plugins");
					// loadPlugins can return fewer plugins than the classes given, so the counts
					// are compared and the missing class names are reported.
					List<Plugin> loaded = manager.loadPlugins(classes, null);
					repo.plugins.addAll(loaded);
					if (loaded.size() != classes.size())
					{
						Set<Class<?>> loadedTypes = new HashSet<>();
						for (Plugin plugin : loaded)
						{
							loadedTypes.add(plugin.getClass());
						}
						String missing = classes.stream().filter(type -> !loadedTypes.contains(type))
							.map(Class::getName).collect(Collectors.joining(", "));
						throw new Rejected("Plugin initialization failed: " + missing + ". Check API compatibility and dependencies.");
					}
					manager.loadDefaultPluginConfiguration(loaded);
					for (Plugin plugin : loaded)
					{
						progress("Starting " + plugin.getClass().getName());
						manager.startPlugin(plugin);
					}
					RuneLite.getInjector().getInstance(EventBus.class).post(new ExternalPluginsChanged());
				}
				catch (Exception | LinkageError e)
				{
					for (Plugin plugin : new ArrayList<>(manager.getPlugins()))
					{
						if (!previous.contains(plugin))
						{
							try
							{
								manager.stopPlugin(plugin);
							}
							catch (Exception ignored)
							{
							}
							manager.remove(plugin);
						}
					}
					repo.plugins.clear();
					// Restores the replaced repository's plugins that detach removed; start
					// failures are ignored so every one is tried.
					if (replacing != null)
					{
						for (Plugin plugin : replacing.plugins)
						{
							if (!manager.getPlugins().contains(plugin))
							{
								manager.add(plugin);
							}
							try
							{
								manager.startPlugin(plugin);
							}
							catch (Exception ignored)
							{
							}
						}
					}
					throw new IllegalStateException("Plugin startup failed", e);
				}
			});
			// The loader is recorded only after a successful start, which lets a later activate
			// call retry a failed one.
			repo.loader = loader;
			repo.status = repo.plugins.isEmpty() ? "0 new plugins; matching names/classes are already installed" : repo.plugins.size() + " plugins available; enable them in plugin settings";
			// The old loader is closed only after the new plugins have started.
			if (replacing != null && replacing.loader != null)
			{
				replacing.loader.close();
				replacing.loader = null;
				replacing.plugins.clear();
			}
		}
		catch (Exception | LinkageError e)
		{
			loader.close();
			throw e;
		}
		finally
		{
			// The marker is removed on both success and failure, so only a process that stops
			// inside activate leaves it behind.
			Files.deleteIfExists(root.resolve("loading"));
		}
	}

	/**
	 * Reads the integer "revision" from bundle.json in the directory named by the system property;
	 * a missing property is rejected.
	 */
	private static int readBundleRevision() throws IOException
	{
		String value = System.getProperty("runelite.kraken.bundle");
		if (value == null)
		{
			throw new Rejected("This build has no Kraken API bundle");
		}
		JsonObject info = GSON.fromJson(Files.readString(Path.of(value).resolve("bundle.json")), JsonObject.class);
		return info.get("revision").getAsInt();
	}

	/**
	 * Stops, then unregisters each plugin; the first exception ends the loop, leaving later
	 * plugins registered.
	 */
	private static void detach(Repo repo) throws Exception
	{
		for (Plugin plugin : repo.plugins)
		{
			manager.stopPlugin(plugin);
			manager.remove(plugin);
		}
	}

	/**
	 * Plugin removal runs on the Swing thread, with checked exceptions wrapped for invokeAndWait.
	 * The loader is closed and the lists cleared afterward.
	 */
	private static void unload(Repo repo) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				detach(repo);
				RuneLite.getInjector().getInstance(EventBus.class).post(new ExternalPluginsChanged());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		if (repo.loader != null)
		{
			repo.loader.close();
		}
		repo.loader = null;
		repo.plugins.clear();
	}

	/**
	 * Writes a temp file in the same directory and atomically renames it, so repositories.json is
	 * either the old or the new content. Transient fields are omitted.
	 */
	private static void save() throws IOException
	{
		Path temp = Files.createTempFile(root, "repositories-", ".tmp");
		try
		{
			Files.writeString(temp, GSON.toJson(REPOS.values()));
			Files.move(temp, root.resolve("repositories.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}

	/**
	 * Builds a whole new JSON string and assigns it once, so readers never see a partly built
	 * state.
	 */
	private static void publish()
	{
		Map<String, Object> snapshot = new LinkedHashMap<>();
		snapshot.put("ready", root != null);
		snapshot.put("busy", busy);
		snapshot.put("error", error);
		snapshot.put("stage", stage);
		snapshot.put("repositories", REPOS.values());
		snapshot.put("pending", PENDING.values());
		state = GSON.toJson(snapshot);
	}

	/**
	 * Two lowercase hex digits per byte; e.g. {0x0A, 0xFF} gives "0aff".
	 */
	static String hex(byte[] bytes)
	{
		StringBuilder value = new StringBuilder();
		for (byte b : bytes)
		{
			value.append(String.format("%02x", b & 0xff));
		}
		return value.toString();
	}

	/**
	 * Marks a failure whose message is meant for the user; failureMessage prints it unchanged.
	 */
	static final class Rejected extends IOException
	{
		Rejected(String message)
		{
			super(message);
		}
	}

	/**
	 * Gson persists the non-transient fields; plugins and loader exist only while the repository
	 * is loaded in this process.
	 */
	@SuppressWarnings("unused")
	static final class Repo
	{
		String id,url,name,version,author,manifestHash,fingerprint,status;
		boolean enabled;
		List<Artifact> artifacts=new ArrayList<>();
		Set<String> flags=new LinkedHashSet<>();
		transient List<Plugin> plugins=new ArrayList<>();
		transient URLClassLoader loader;
	}

	/**
	 * Artifact entry from the manifest; sha256 names its cache file and size is the downloaded
	 * length.
	 */
	@SuppressWarnings("unused")
	static final class Artifact
	{
		String name,version,url,sha256;
		long size;
	}

	/**
	 * Opens a connection for a URL; download uses it so the network source can be replaced.
	 */
	interface ConnectionFactory
	{
		HttpURLConnection open(URL url) throws IOException;
	}
}
