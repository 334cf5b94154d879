/*
 * Receives the bytes for one id from a codec, with a flag marking failure.
 */
package unnamed;

interface Listener
{
	void deliver(ByteCodec codec, int id, byte[] data, boolean failed, int guard);
}
