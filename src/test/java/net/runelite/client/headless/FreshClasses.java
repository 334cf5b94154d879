package net.runelite.client.headless;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.standin.StandInClient;

import org.slf4j.LoggerFactory;

/**
 * Runs a test on fresh copies of the project's and the stand-ins' classes: their static state and the switches they read
 * once start from the properties given, whatever ran before.
 */
final class FreshClasses extends ClassLoader
{
	private FreshClasses()
	{
		super(FreshClasses.class.getClassLoader());
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		InputStream in = name.startsWith("net.runelite.") || name.startsWith("rs117.")
			? getParent().getResourceAsStream(name.replace('.', '/') + ".class") : null;
		if (in == null)
		{
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name))
		{
			Class<?> c = findLoadedClass(name);
			try (in)
			{
				byte[] b = in.readAllBytes();
				return c != null ? c : defineClass(name, b, 0, b.length);
			}
			catch (IOException e)
			{
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/**
	 * Sets the properties ("key=value"), calls the static method body of a fresh test class, puts them back and stops
	 * the game it started.
	 */
	static void run(Class<?> test, String body, String... props) throws Throwable
	{
		Properties saved = (Properties) System.getProperties().clone();
		try
		{
			for (String p : props)
			{
				System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
			}
			Method m = new FreshClasses().loadClass(test.getName()).getDeclaredMethod(body);
			m.setAccessible(true);
			m.invoke(null);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
		finally
		{
			System.setProperties(saved);
			// the game loops it started
			Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Client")).forEach(Thread::interrupt);
		}
	}

	/** The sample scenario, as a property for {@link #run}. */
	static final String SAMPLE = "standin.scenario=" + Path.of("scenarios/sample.json").toAbsolutePath();

	/** Starts the program as its main does; answers the game it runs. */
	static StandInClient start() throws Exception
	{
		RuneLiteHeadless.main(new String[0]);
		return (StandInClient) RuneLite.getInjector().getInstance(Client.class);
	}

	/** What the named class logs from now on. */
	static List<String> log(String className)
	{
		List<String> lines = new CopyOnWriteArrayList<>();
		AppenderBase<ILoggingEvent> a = new AppenderBase<>()
		{
			@Override
			protected void append(ILoggingEvent e)
			{
				lines.add(e.getFormattedMessage());
			}
		};
		a.start();
		((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(className)).addAppender(a);
		return lines;
	}

	/** JSON written with single quotes. */
	static String q(String json)
	{
		return json.replace('\'', '"');
	}

	/** Waits until done holds; fails after ms. */
	static void await(BooleanSupplier done, long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(10))
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}
}
