package net.runelite.client.headless;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.runelite.client.RuneLite;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Kraken account behind KrakenRepositories' "account.*" actions. It runs the account runtime
 * from the directory in -Drunelite.kraken.account and keeps the Discord credentials under
 * RUNELITE_DIR/kraken/. Without that directory the account is unavailable.
 */
public final class KrakenAccount
{
	private static final Logger log = LoggerFactory.getLogger(KrakenAccount.class);
	private static final Gson GSON = new Gson();
	/** One daemon thread runs every account task in order, off the caller. */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r ->
	{
		Thread t = new Thread(r, "kraken-account");
		t.setDaemon(true);
		return t;
	});
	// Changed only in WORKER tasks; snapshot() reads the volatile ones.
	private static volatile KrakenAccountRuntime runtime;
	private static volatile boolean busy;
	private static volatile String username = "";
	private static volatile JsonArray catalogue = new JsonArray();
	private static volatile String error = "";
	private static PluginManager plugins;
	private static Object credentials;
	private static volatile Object user;
	/** Counts sign-in attempts, so the late result of a cancelled one is dropped. */
	private static int attempt;
	/** A sign-in flow is waiting for its result; the account stays busy meanwhile. */
	private static boolean waiting;

	private KrakenAccount()
	{
	}

	public static void init(PluginManager pluginManager)
	{
		String directory = System.getProperty("runelite.kraken.account");
		WORKER.execute(() ->
		{
			plugins = pluginManager;
			attempt++;
			waiting = false;
			runtime = null;
			signedOut();
			error = "";
			if (directory == null)
			{
				return;
			}
			run("init", () ->
			{
				KrakenAccountRuntime current = new KrakenAccountRuntime(Path.of(directory), pluginManager);
				runtime = current;
				Path file = credentialsFile();
				if (Files.exists(file))
				{
					Object stored = current.credentials(GSON.fromJson(Files.readString(file), JsonObject.class));
					if (current.hasCredentials(stored))
					{
						if (current.expired(stored))
						{
							stored = current.refresh(stored);
							store(stored);
						}
						signIn(current, stored, false);
					}
				}
			});
		});
	}

	public static JsonObject snapshot()
	{
		KrakenAccountRuntime current = runtime;
		JsonObject value = new JsonObject();
		value.addProperty("available", current != null);
		value.addProperty("busy", busy);
		value.addProperty("signedIn", user != null);
		value.addProperty("username", username);
		value.addProperty("version", current == null ? "" : current.accountVersion());
		value.add("plugins", catalogue.deepCopy());
		value.addProperty("error", error);
		value.add("network", current == null ? new JsonObject() : current.networkDiagnostic());
		return value;
	}

	/**
	 * Queues the action and answers at once; its result shows in snapshot().
	 */
	public static String command(JsonObject command)
	{
		String action = KrakenRepositories.text(command, "action");
		String className = KrakenRepositories.text(command, "className");
		Step step;
		switch (action)
		{
			case "account.login":
				step = KrakenAccount::login;
				break;
			case "account.cancel":
				step = current ->
				{
					attempt++;
					waiting = false;
					current.cancelLogin();
				};
				break;
			case "account.logout":
				step = KrakenAccount::logout;
				break;
			case "account.sync":
				step = KrakenAccount::sync;
				break;
			case "account.enable":
			case "account.disable":
				step = current -> setEnabled(current, className, action.equals("account.enable"));
				break;
			default:
				return "{\"error\":" + BridgeJson.quoted("Unknown account action: " + action) + "}";
		}
		WORKER.execute(() -> run(action, () ->
		{
			KrakenAccountRuntime current = runtime;
			if (current == null)
			{
				throw new KrakenAccountFailure("The Kraken account is unavailable in this build.", null);
			}
			step.run(current);
		}));
		return "{\"queued\":true}";
	}

	/**
	 * Stays busy until the sign-in flow ends. A flow that was cancelled or replaced meanwhile
	 * leaves no result.
	 */
	private static void login(KrakenAccountRuntime current) throws Exception
	{
		int id = ++attempt;
		waiting = false;
		CompletableFuture<?> flow = current.login();
		waiting = true;
		flow.whenComplete((value, failure) -> WORKER.execute(() ->
		{
			if (id != attempt)
			{
				return;
			}
			waiting = false;
			run("login", () ->
			{
				if (failure != null)
				{
					throw failure instanceof Exception ? (Exception) failure : new ExecutionException(failure);
				}
				current.markIssued(value);
				store(value);
				signIn(current, value, true);
			});
		}));
	}

	private static void signIn(KrakenAccountRuntime current, Object next, boolean create) throws Exception
	{
		Object account = current.authenticate(next, create);
		credentials = next;
		user = account;
		username = current.username(account);
		catalogue = current.catalogue(account);
		current.broadcastUser(account);
		current.syncPlugins(stage -> log.debug("{}", stage));
	}

	private static void sync(KrakenAccountRuntime current) throws Exception
	{
		if (user == null)
		{
			throw new KrakenAccountFailure("Sign in to the Kraken account first.", null);
		}
		if (current.expired(credentials))
		{
			credentials = current.refresh(credentials);
			store(credentials);
			current.useCredentials(credentials);
		}
		current.syncPlugins(stage -> log.debug("{}", stage));
		catalogue = current.catalogue(user);
	}

	/**
	 * Signs out locally even when the API does not take the revocation.
	 */
	private static void logout(KrakenAccountRuntime current) throws Exception
	{
		attempt++;
		waiting = false;
		current.cancelLogin();
		try
		{
			current.revoke(credentials);
		}
		catch (Exception ex)
		{
			BridgeFaults.note("KrakenAccount.revoke", ex);
		}
		signedOut();
		Files.deleteIfExists(credentialsFile());
		current.unload();
	}

	private static void setEnabled(KrakenAccountRuntime current, String className, boolean enabled) throws Exception
	{
		for (Plugin plugin : plugins.getPlugins())
		{
			if (plugin.getClass().getName().equals(className) && current.owns(plugin) && current.verified(plugin))
			{
				current.setEnabled(plugin, enabled);
				return;
			}
		}
		throw new KrakenAccountFailure("Only verified Kraken account plugins can be switched here: " + className, null);
	}

	private static void signedOut()
	{
		credentials = null;
		user = null;
		username = "";
		catalogue = new JsonArray();
	}

	private static Path credentialsFile()
	{
		return RuneLite.RUNELITE_DIR.toPath().resolve("kraken/account.json");
	}

	private static void store(Object value) throws Exception
	{
		Path file = credentialsFile();
		Files.createDirectories(file.getParent());
		Files.writeString(file, GSON.toJson(runtime.serialize(value)));
	}

	/**
	 * Runs one step on the worker; its failure becomes the error shown to the user: the message
	 * of the first KrakenAccountFailure in the chain, else a message naming the failure.
	 */
	private static void run(String site, Task task)
	{
		busy = true;
		error = "";
		try
		{
			task.run();
		}
		catch (Exception | LinkageError ex)
		{
			BridgeFaults.note("KrakenAccount." + site, ex);
			String message = null;
			for (Throwable cause = ex; cause != null && message == null; cause = cause.getCause())
			{
				if (cause instanceof KrakenAccountFailure)
				{
					message = cause.getMessage();
				}
			}
			error = message != null ? message : KrakenRepositories.failureMessage("Kraken account", ex);
		}
		finally
		{
			busy = waiting;
		}
	}

	private interface Task
	{
		void run() throws Exception;
	}

	private interface Step
	{
		void run(KrakenAccountRuntime current) throws Exception;
	}
}
