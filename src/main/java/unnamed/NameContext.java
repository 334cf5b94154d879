package unnamed;

/**
 * The rules that turn a typed name into the form names are compared by: case is dropped, runs
 * of spaces, underscores or non-breaking spaces become one underscore, and the ends are trimmed.
 * A name with any other character, or empty, or longer than 12, has no such form.
 */
public class NameContext
{
	static final int MAX_LENGTH = 12;

	String clean(String name)
	{
		if (name == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder();
		boolean gap = false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c == ' ' || c == '_' || c == '\u00a0')
			{
				gap = out.length() > 0;
			}
			else if (Character.isLetterOrDigit(c) || c == '-')
			{
				if (gap)
				{
					out.append('_');
					gap = false;
				}
				out.append(Character.toLowerCase(c));
			}
			else
			{
				return null;
			}
		}
		return out.length() == 0 || out.length() > MAX_LENGTH ? null : out.toString();
	}
}
