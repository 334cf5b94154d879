package unnamed;

final class GameMessages
{
	private GameMessages()
	{
	}

	/**
	 * Adds a game message (type 0) to the chat.
	 */
	static void show(String text, int guard)
	{
		ChatHistory.add(0, "", text);
	}
}
