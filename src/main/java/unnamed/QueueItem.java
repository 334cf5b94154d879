package unnamed;

/**
 * One request for ByteWorker: kind 0 carries data to process, otherwise the bytes are fetched
 * from the codec and handed to the listener on flush.
 */
class QueueItem extends Node
{
	int kind;
	long id;
	byte[] data;
	ByteCodec codec;
	Listener listener;
}
