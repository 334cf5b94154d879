package net.runelite.client.headless;

/**
 * JSON string literals for the bridges' hand-built answers, escaped as {@link HudDataBridge} does.
 */
public final class BridgeJson
{
	private BridgeJson()
	{
	}

	/** The value as a quoted JSON string, or {@code null} for null. */
	public static String quoted(String s)
	{
		if (s == null)
		{
			return "null";
		}
		StringBuilder sb = new StringBuilder(s.length() + 2);
		HudDataBridge.appendEscaped(sb, s);
		return sb.toString();
	}

	/** The escaped content of the value, without the quotes; null is empty. */
	public static String escaped(String s)
	{
		StringBuilder sb = new StringBuilder();
		HudDataBridge.appendEscaped(sb, s);
		return sb.substring(1, sb.length() - 1);
	}
}
