/*
 * One chat entry holding its type number, sender and text.
 */
package unnamed;

class ChatLine
{
	final int type;
	final String sender;
	final String text;

	ChatLine(int type, String sender, String text)
	{
		this.type = type;
		this.sender = sender;
		this.text = text;
	}
}
