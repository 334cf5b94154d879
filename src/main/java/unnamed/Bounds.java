package unnamed;

/**
 * The other party of a CollisionBase slot test; the tests here compare tick and flags only.
 */
class Bounds
{
}
