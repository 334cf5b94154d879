// Stand-in for the host client's event bus.
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers posted events to the {@link Subscribe} methods of registered objects whose parameter type matches.
 */
@Singleton
public class EventBus
{
	private static final Logger log = LoggerFactory.getLogger(EventBus.class);

	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	public void register(Object object)
	{
		for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass())
		{
			for (Method method : type.getDeclaredMethods())
			{
				if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1)
				{
					method.setAccessible(true);
					subscribers.add(new Subscriber(object, method));
				}
			}
		}
	}

	public void unregister(Object object)
	{
		subscribers.removeIf(s -> s.target == object);
	}

	public void post(Object event)
	{
		for (Subscriber s : subscribers)
		{
			// Matching uses isInstance, so a method whose parameter is a supertype also hears
			// subclass events; RuneLite's bus delivers only to subscribers of the event's exact
			// class.
			if (s.method.getParameterTypes()[0].isInstance(event))
			{
				try
				{
					s.method.invoke(s.target, event);
				}
				catch (InvocationTargetException ex)
				{
					log.warn("Subscriber {} failed on {}", s.method, event.getClass().getSimpleName(), ex.getCause());
				}
				catch (IllegalAccessException ex)
				{
					log.warn("Subscriber {} not callable", s.method, ex);
				}
			}
		}
	}

	private static final class Subscriber
	{
		final Object target;
		final Method method;

		Subscriber(Object target, Method method)
		{
			this.target = target;
			this.method = method;
		}
	}
}
