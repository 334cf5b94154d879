/*
 * Hands out Page blocks; one method takes a stream id and the others take no arguments.
 */
package unnamed;

interface PageFactory
{
	Page createPage();

	Page createPageFor(int streamId);

	Page createSecondaryPage();

	Page createTertiaryPage();

	Page createQuaternaryPage();
}
