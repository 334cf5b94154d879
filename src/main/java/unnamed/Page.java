package unnamed;

/**
 * A block of bytes handed out by a PageFactory.
 */
interface Page
{
}
