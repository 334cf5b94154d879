// Stand-in for the host game API's node table (iterable).
package net.runelite.api;

public interface HashTable<T> extends Iterable<T>
{
}
