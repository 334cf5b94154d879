package net.runelite.client.headless;

import ch.qos.logback.classic.Level;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.SwingUtilities;

import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ExternalPluginsChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the account runtime from a verified artifact directory in its own class loader and calls
 * into it only by reflection. The account runtime and every plugin it loads can be stopped and
 * removed together through that loader.
 */
class KrakenAccountRuntime
{
	private static final String PREFIX = "net.runelite.client.plugins.kraken.";
	private final Gson gson = new Gson();
	private final URLClassLoader loader;
	private final JsonObject entries;
	private final PluginManager plugins;
	private final Object api;
	private final KrakenAccountNetwork network;
	private final String accountVersion;
	private volatile long authStarted;
	private final Object nativePlugins;
	private final Class<?> credentialType;
	private volatile Object activeAuth;

	KrakenAccountRuntime(Path directory, PluginManager plugins) throws Exception
	{
		this.plugins = plugins;
		// Only schema 1 is accepted. "artifacts", "name", "sha256" and "upstreamClient" must be
		// present, or reading them throws before anything is loaded.
		JsonObject manifest = gson.fromJson(Files.readString(directory.resolve("manifest.json")), JsonObject.class);
		accountVersion = manifest.get("upstreamClient").getAsString();
		if (manifest.get("schema").getAsInt() != 1)
		{
			throw new IllegalStateException("Unsupported account runtime");
		}
		List<URL> urls = new ArrayList<>();
		for (var item : manifest.getAsJsonArray("artifacts"))
		{
			JsonObject artifact = item.getAsJsonObject();
			String name = artifact.get("name").getAsString();
			// The name must be a bare file name; values such as "../x.bin" or "a/b.bin" are
			// rejected, so resolve() stays inside the directory.
			if (!Path.of(name).getFileName().toString().equals(name))
			{
				throw new IllegalStateException("Invalid runtime artifact");
			}
			Path file = directory.resolve(name);
			KrakenMobile.verifyFile(file, artifact.get("sha256").getAsString());
			// Every artifact is hash-checked, but only ".bin" files go on the class path.
			if (name.endsWith(".bin"))
			{
				urls.add(file.toUri().toURL());
			}
		}
		entries = gson.fromJson(Files.readString(directory.resolve("entries.json")), JsonObject.class);

		// This class's loader is the parent, so shared RuneLite types such as Plugin resolve to
		// the same classes on both sides.
		loader = new URLClassLoader(urls.toArray(URL[]::new), KrakenAccountRuntime.class.getClassLoader());

		// Uses the package name without its trailing dot. Logging is silenced only when logback
		// backs SLF4J.
		Logger logger = LoggerFactory.getLogger(PREFIX.substring(0, PREFIX.length() - 1));
		if (logger instanceof ch.qos.logback.classic.Logger)
		{
			((ch.qos.logback.classic.Logger) logger).setLevel(Level.OFF);
		}

		credentialType = loader.loadClass(PREFIX + "http.model.DiscordTokenResponse");

		Class<?> apiType = loader.loadClass(PREFIX + "http.KrakenApiClient");
		Constructor<?> constructor = apiType.getConstructor(credentialType, boolean.class, int.class);
		// The key is the simple class name plus the JVM descriptor, e.g.
		// "KrakenApiClient.<init>(Lnet/.../DiscordTokenResponse;ZI)V". A missing entry throws
		// here.
		String key = "KrakenApiClient.<init>" + MethodType.methodType(void.class, constructor.getParameterTypes()).toMethodDescriptorString();
		api = constructor.newInstance(null, false, entries.get(key).getAsInt());

		// The client's HttpClient is wrapped and swapped in so every call it makes is recorded by
		// network and can be reported.
		Field transport = apiType.getDeclaredField("httpClient");
		transport.setAccessible(true);
		network = new KrakenAccountNetwork((HttpClient) transport.get(api));
		transport.set(api, network);
		nativePlugins = loader.loadClass(PREFIX + "KrakenPluginManager").getConstructor().newInstance();
		field(nativePlugins, "pluginManager", plugins);
		field(nativePlugins, "configManager", RuneLite.getInjector().getInstance(ConfigManager.class));
		field(nativePlugins, "krakenApiClient", api);
	}

	private void field(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * Picks the first declared (not inherited) method with this name whose arity equals the
	 * arguments, or is one more with a trailing int. Overloads are matched in getDeclaredMethods
	 * order, which is unspecified.
	 */
	Object invoke(Object target, String name, Object... supplied) throws Exception
	{
		for (Method method : target.getClass().getDeclaredMethods())
		{
			if (!method.getName().equals(name))
			{
				continue;
			}
			Class<?>[] parameters = method.getParameterTypes();
			boolean extra = parameters.length == supplied.length + 1 && parameters[parameters.length - 1] == int.class;
			if (parameters.length != supplied.length && !extra)
			{
				continue;
			}
			boolean matches = true;
			for (int i = 0; i < supplied.length; i++)
			{
				// A null argument matches any parameter. A boxed value never matches a primitive
				// parameter, because isInstance is false for primitive classes.
				if (supplied[i] != null && !parameters[i].isInstance(supplied[i]))
				{
					matches = false;
				}
			}
			if (!matches)
			{
				continue;
			}
			// Pads with nulls up to the parameter count; the padded trailing slot is filled with
			// the pinned int below.
			Object[] arguments = Arrays.copyOf(supplied, parameters.length);
			if (extra)
			{
				// E.g. "KrakenApiClient.authenticate()..." becomes
				// "KrakenApiClient.authenticate(I)Lnet/...;", keyed like the constructor entry.
				String key = target.getClass().getSimpleName() + "." + name
					+ MethodType.methodType(method.getReturnType(), parameters).toMethodDescriptorString();
				if (!entries.has(key))
				{
					throw new IllegalStateException("Account runtime entry is not pinned: " + name);
				}
				arguments[arguments.length - 1] = entries.get(key).getAsInt();
			}
			method.setAccessible(true);
			// Only calls on the API client listed in operation() are tracked. Other targets leave
			// the network outcome untouched.
			String operation = target == api ? operation(name) : null;
			if (operation != null)
			{
				network.begin(operation);
			}
			try
			{
				return method.invoke(target, arguments);
			}
			catch (InvocationTargetException ex)
			{
				Throwable cause = ex.getCause();
				// Once an HTTP status or transport failure was recorded, the error carries that
				// diagnostic instead of the raw cause.
				if (operation != null && (network.outcome().status > 0 || !network.outcome().failure.isEmpty()))
				{
					throw network.failure("Account response could not be processed.", cause);
				}
				// Unwraps so callers see the real exception. Other Errors stay wrapped.
				if (cause instanceof Exception)
				{
					throw (Exception) cause;
				}
				if (cause instanceof LinkageError)
				{
					throw (LinkageError) cause;
				}
				throw ex;
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Cancels any earlier flow first, so only one local callback server runs. The future fails
	 * with a CompletionException wrapping a KrakenAccountFailure or network failure.
	 */
	CompletableFuture<?> login() throws Exception
	{
		cancelLogin();
		activeAuth = loader.loadClass(PREFIX + "http.DiscordAuth").getConstructor().newInstance();
		field(activeAuth, "krakenApiClient", api);
		// Labels the exchange and starts the clock before the call, so loginFailure can tell
		// expiry from a rejected callback.
		network.begin("Discord code exchange");
		authStarted = System.nanoTime();
		CompletableFuture<?> source = (CompletableFuture<?>) invoke(activeAuth, "getDiscordUser");
		return source.handle((value, failure) ->
		{
			if (failure != null)
			{
				throw new CompletionException(loginFailure(failure));
			}
			try
			{
				if (!hasCredentials(value))
				{
					throw network.failure("The account API did not return usable Discord credentials.", null);
				}
				return value;
			}
			catch (Exception ex)
			{
				throw new CompletionException(ex);
			}
		});
	}

	private String operation(String method)
	{
		switch (method)
		{
			case "createUser": return "Creating Kraken account session";
			case "authenticate": return "Restoring Kraken account session";
			case "refreshDiscordCredentials": return "Refreshing Discord credentials";
			case "createPresignedUrl": return "Fetching native Kraken catalogue";
			case "revokeDiscordCredentials": return "Revoking Discord credentials";
			default: return null;
		}
	}

	/**
	 * Checked in order: recorded HTTP evidence, then no callback code (expired after 110 s or
	 * otherwise), then a code that arrived with no HTTP response.
	 */
	private Throwable loginFailure(Throwable failure)
	{
		KrakenAccountNetwork.Outcome result = network.outcome();
		if (result.status > 0 || !result.failure.isEmpty())
		{
			return network.failure("Discord code exchange could not be completed.", failure);
		}
		if (!callbackReceived())
		{
			// 110 s is used so the two-minute message fires a little before the request window
			// ends.
			if (System.nanoTime() - authStarted > TimeUnit.SECONDS.toNanos(110))
			{
				return new KrakenAccountFailure(
					"Discord callback: the two-minute request expired before a usable code returned. Start a fresh sign-in in the in-app browser.",
					failure);
			}
			return new KrakenAccountFailure(
				"Discord callback: authorization did not return a usable code. Complete the in-app browser flow and retry. ("
					+ failure.getClass().getSimpleName() + ")",
				failure);
		}
		return new KrakenAccountFailure(
			"Discord code exchange: failed before an account HTTP response was recorded. ("
				+ failure.getClass().getSimpleName() + ")",
			failure);
	}

	/**
	 * A flow counts as called back once its authCode field is non-null. Reflection failure reads
	 * as not received.
	 */
	boolean callbackReceived()
	{
		Object flow = activeAuth;
		if (flow == null)
		{
			return false;
		}
		try
		{
			Field code = flow.getClass().getDeclaredField("authCode");
			code.setAccessible(true);
			return code.get(flow) != null;
		}
		catch (ReflectiveOperationException ex)
		{
			return false;
		}
	}

	String accountVersion()
	{
		return accountVersion;
	}

	JsonObject networkDiagnostic()
	{
		KrakenAccountNetwork.Outcome value = network.outcome();
		JsonObject result = new JsonObject();
		result.addProperty("operation", value.operation);
		result.addProperty("host", value.host);
		result.addProperty("httpStatus", value.status);
		result.addProperty("responseFormat", value.format);
		result.addProperty("failure", value.failure);
		return result;
	}

	boolean isActiveAuthorization(Object flow)
	{
		return flow != null && flow == activeAuth;
	}

	/**
	 * If stopLocalServer throws, activeAuth stays set.
	 */
	void cancelLogin() throws Exception
	{
		if (activeAuth != null)
		{
			invoke(activeAuth, "stopLocalServer");
			activeAuth = null;
		}
	}

	Object credentials(JsonObject json)
	{
		return gson.fromJson(json, credentialType);
	}

	JsonObject serialize(Object credentials)
	{
		return gson.toJsonTree(credentials).getAsJsonObject();
	}

	boolean hasCredentials(Object credentials) throws Exception
	{
		return credentials != null && Boolean.TRUE.equals(invoke(credentials, "hasCredentials"));
	}

	boolean expired(Object credentials) throws Exception
	{
		return Boolean.TRUE.equals(invoke(credentials, "isExpired"));
	}

	void markIssued(Object credentials) throws Exception
	{
		invoke(credentials, "markIssuedNow");
	}

	void useCredentials(Object credentials) throws Exception
	{
		invoke(api, "setCredentials", credentials);
	}

	Object refresh(Object credentials) throws Exception
	{
		// The issue time is reset to now so later expired() checks count from this refresh.
		Object next = invoke(api, "refreshDiscordCredentials", invoke(credentials, "getRefreshToken"));
		if (!hasCredentials(next))
		{
			throw network.failure("The API did not return refreshed Discord credentials.", null);
		}
		markIssued(next);
		return next;
	}

	Object authenticate(Object credentials, boolean create) throws Exception
	{
		// Must precede the call, since authenticate() takes no credentials of its own.
		useCredentials(credentials);
		Object user = create ? invoke(api, "createUser", credentials) : invoke(api, "authenticate");
		if (user == null)
		{
			throw network.failure("The API did not return a Kraken user session.", null);
		}
		invoke(nativePlugins, "setUser", user);
		return user;
	}

	void revoke(Object credentials) throws Exception
	{
		if (credentials != null)
		{
			invoke(api, "revokeDiscordCredentials", credentials);
		}
	}

	JsonArray catalogue(Object user) throws Exception
	{
		JsonArray result = new JsonArray();
		// A non-iterable result gives an empty array; null names or timestamps become the text
		// "null".
		Object values = invoke(user, "getPlugins");
		if (values instanceof Iterable<?>)
		{
			for (Object plugin : (Iterable<?>) values)
			{
				JsonObject value = new JsonObject();
				value.addProperty("name", String.valueOf(invoke(plugin, "getName")));
				value.addProperty("expires", String.valueOf(invoke(plugin, "getExpirationTimestamp")));
				result.add(value);
			}
		}
		return result;
	}

	String username(Object user) throws Exception
	{
		return String.valueOf(invoke(user, "getDiscordUsername"));
	}

	/**
	 * Limits: at most 128 downloads, 64 MiB per file and 128 MiB in total. The total is checked
	 * after each download, so the file crossing it is fetched but not stored.
	 */
	void syncPlugins(Consumer<String> progress) throws Exception
	{
		Object response = invoke(api, "createPresignedUrl");
		if (!(response instanceof List<?>))
		{
			throw network.failure("The API did not return a native plugin catalogue.", null);
		}
		List<?> downloads = (List<?>) response;
		if (downloads.size() > 128)
		{
			throw new IllegalStateException("Too many Kraken plugin downloads");
		}
		Path cache = RuneLite.RUNELITE_DIR.toPath().resolve("kraken/mobile-native");
		Files.createDirectories(cache);
		long total = 0;
		int index = 0;
		for (Object download : downloads)
		{
			index++;
			progress.accept("Checking Kraken plugin " + index + "/" + downloads.size());
			URI url = KrakenRepositories.validUrl(String.valueOf(invoke(download, "getUrl")));
			String name = Path.of(url.getPath()).getFileName().toString();
			// The URL's last path segment must be 1–180 safe characters plus ".jar", so it cannot
			// leave the hash directory.
			if (!name.matches("[A-Za-z0-9._-]{1,180}\\.jar"))
			{
				throw new IllegalStateException("Unsupported Kraken artifact filename");
			}
			byte[] data = KrakenRepositories.download(url, url, "", 64 * 1024 * 1024);
			total += data.length;
			if (total > 128L * 1024L * 1024L)
			{
				throw new IllegalStateException("Kraken plugins exceed the mobile download limit");
			}
			String hash = KrakenRepositories.hex(MessageDigest.getInstance("SHA-256").digest(data));
			// Files are stored under their SHA-256, so identical content reuses one directory.
			Path directory = cache.resolve(hash);
			Files.createDirectories(directory);
			Path file = directory.resolve(name);
			// The temp file is in the target directory, keeping the move on one filesystem. The
			// finally block deletes it if the move never happens.
			Path temporary = Files.createTempFile(directory, "native-", ".tmp");
			try
			{
				Files.write(temporary, data);
				KrakenRepositories.inspectJar(temporary, new HashSet<>(), true);
				try (JarFile jar = new JarFile(temporary.toFile()))
				{
					for (JarEntry entry : Collections.list(jar.entries()))
					{
						String member = entry.getName();
						// Rejects any class that the account runtime loader already provides under
						// the Kraken package.
						if (member.startsWith(PREFIX.replace('.', '/')) && member.endsWith(".class")
							&& loader.getResource(member) != null)
						{
							throw new IllegalStateException("Native plugin duplicates Kraken account or licensing classes");
						}
					}
				}
				Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
				// Hashed again after the move, so the file that gets loaded is the one that was
				// checked.
				KrakenMobile.verifyFile(file, hash);
				// Points the download at the local copy before loadPlugin reads it.
				invoke(download, "setUrl", file.toUri().toString());
				invoke(nativePlugins, "loadPlugin", download);
			}
			finally
			{
				Files.deleteIfExists(temporary);
			}
		}
		progress.accept("Validating Kraken plugin licences");
		// Runs once, after every plugin is loaded, to stop any that fail verification.
		revalidate();
	}

	void broadcastUser(Object user) throws Exception
	{
		Class<?> eventType = loader.loadClass(PREFIX + "model.UserAuthenticated");
		Object event = eventType.getConstructor(loader.loadClass(PREFIX + "http.model.User")).newInstance(user);
		onEdt(() ->
		{
			EventBus events = RuneLite.getInjector().getInstance(EventBus.class);
			events.post(event);
			events.post(new ExternalPluginsChanged());
		});
	}

	/**
	 * Also true for plugins from any child loader of the account runtime loader.
	 */
	boolean owns(Plugin plugin)
	{
		for (ClassLoader current = plugin.getClass().getClassLoader(); current != null; current = current.getParent())
		{
			if (current == loader)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Any failure, including a linkage error, counts as unverified.
	 */
	boolean verified(Plugin plugin)
	{
		try
		{
			return Boolean.TRUE.equals(invoke(nativePlugins, "isPluginVerified", plugin));
		}
		catch (Exception | LinkageError ex)
		{
			return false;
		}
	}

	void setEnabled(Plugin plugin, boolean enabled) throws Exception
	{
		plugins.setPluginEnabled(plugin, enabled);
		if (enabled)
		{
			invoke(nativePlugins, "registerPlugins");
			invoke(nativePlugins, "startPlugin", plugin);
		}
		else
		{
			invoke(nativePlugins, "stopPlugin", plugin);
		}
	}

	void revalidate() throws Exception
	{
		invoke(nativePlugins, "registerPlugins");
		onEdt(() ->
		{
			// Iterates over a copy while plugins are stopped. A failed stop is ignored so the rest
			// are still checked.
			for (Plugin plugin : new ArrayList<>(plugins.getPlugins()))
			{
				if (owns(plugin) && !verified(plugin))
				{
					try
					{
						plugins.stopPlugin(plugin);
					}
					catch (Exception | LinkageError ignored)
					{
					}
				}
			}
		});
	}

	/**
	 * The EDT sweep runs even if the native unload throws, and each owned plugin is removed even
	 * if stopping it fails.
	 */
	void unload() throws Exception
	{
		try
		{
			invoke(nativePlugins, "unloadPluginsExcept", Collections.emptySet());
		}
		finally
		{
			onEdt(() ->
			{
				for (Plugin plugin : new ArrayList<>(plugins.getPlugins()))
				{
					if (owns(plugin))
					{
						try
						{
							plugins.stopPlugin(plugin);
						}
						catch (Exception | LinkageError ignored)
						{
						}
						finally
						{
							plugins.remove(plugin);
						}
					}
				}
				EventBus events = RuneLite.getInjector().getInstance(EventBus.class);
				if (events != null)
				{
					events.post(new ExternalPluginsChanged());
				}
			});
		}
	}

	/**
	 * Runs inline on the EDT, since invokeAndWait cannot be called from it. Otherwise it blocks
	 * until the action finishes.
	 */
	private void onEdt(Runnable action) throws Exception
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			action.run();
		}
		else
		{
			SwingUtilities.invokeAndWait(action);
		}
	}
}
