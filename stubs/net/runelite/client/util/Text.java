// Stand-in for the host client's text helpers.
package net.runelite.client.util;

import java.util.regex.Pattern;

public class Text
{
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	/**
	 * The text with its markup tags (such as {@code <col=ff0000>}) removed.
	 */
	public static String removeTags(String str)
	{
		return TAG.matcher(str).replaceAll("");
	}
}
