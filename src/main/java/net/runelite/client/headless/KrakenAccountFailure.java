package net.runelite.client.headless;

/** An account failure whose message is shown to the user as is. */
class KrakenAccountFailure extends Exception
{
	KrakenAccountFailure(String message, Throwable cause)
	{
		super(message, cause);
	}
}
