/*
 * A Page backed by a fixed 4096-byte array, allocated with each instance.
 */
package unnamed;

class SimplePage implements Page
{
	static final int SIZE = 4096;

	final byte[] data = new byte[SIZE];
}
