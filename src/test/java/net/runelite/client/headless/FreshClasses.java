package net.runelite.client.headless;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.slf4j.LoggerFactory;

/**
 * Runs a test body on fresh copies of the project's and the stand-ins' classes, so the switches they read once at
 * class initialisation and their static state start from the properties given here, whatever ran before in this JVM.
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
		if (!name.startsWith("net.runelite."))
		{
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name))
		{
			Class<?> c = findLoadedClass(name);
			if (c != null)
			{
				return c;
			}
			try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class"))
			{
				if (in == null)
				{
					throw new ClassNotFoundException(name);
				}
				byte[] b = in.readAllBytes();
				return defineClass(name, b, 0, b.length);
			}
			catch (IOException e)
			{
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	/** Sets the properties ("key=value"), calls a fresh copy of body, then puts the properties back. */
	static void run(Class<? extends Callable<?>> body, String... props) throws Exception
	{
		Properties saved = (Properties) System.getProperties().clone();
		try
		{
			for (String p : props)
			{
				System.setProperty(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
			}
			var k = new FreshClasses().loadClass(body.getName()).getDeclaredConstructor();
			k.setAccessible(true);
			((Callable<?>) k.newInstance()).call();
		}
		finally
		{
			System.setProperties(saved);
		}
	}

	/** The messages the named class logs from now on. */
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

	static void await(BooleanSupplier done, long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; )
		{
			Thread.sleep(10);
		}
	}
}
