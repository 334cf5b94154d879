package unnamed;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands events the client posts to every subscriber, in subscription order.
 */
public class Callbacks
{
	private final List<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

	public void subscribe(Consumer<Object> subscriber)
	{
		subscribers.add(subscriber);
	}

	public void post(Object event)
	{
		for (Consumer<Object> subscriber : subscribers)
		{
			subscriber.accept(event);
		}
	}
}
