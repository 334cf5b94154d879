/*
 * Keeps every chat line added, oldest first, in one static list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class ChatHistory
{
	static final List<ChatLine> lines = new ArrayList<>();

	private ChatHistory()
	{
	}

	static void add(int type, String sender, String text)
	{
		lines.add(new ChatLine(type, sender, text));
	}
}
