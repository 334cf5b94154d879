/*
 * Holds the single space used as a separator when text is joined.
 */
package unnamed;

final class TextConstants
{
	static final String separator = " ";

	private TextConstants()
	{
	}
}
