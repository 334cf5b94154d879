package unnamed;

/**
 * Holder type of PageLoader.cacheHolder; nothing reads it here.
 */
class CacheHolder
{
}
