package unnamed;

/**
 * Where a renderable stands for a visibility test; taken from and given back to BoundsPool.
 */
class ScreenBounds
{
	int rotation;
	int x;
	int y;
	int plane;

	void set(int rotation, int x, int y, int plane, int guard)
	{
		this.rotation = rotation;
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	static void release(ScreenBounds bounds, int guard)
	{
		BoundsPool.put(bounds);
	}

	/**
	 * Adds a chat line of the given type from sender.
	 */
	static void addChatMessage(int type, String sender, String text, int guard)
	{
		ChatHistory.add(type, sender, text);
	}
}
