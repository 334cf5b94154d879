package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A store of byte records by id: process writes a record, encode gives a copy of one back.
 */
public class ByteCodec
{
	private final Map<Integer, byte[]> records = new HashMap<>();

	static void process(ByteCodec codec, int id, byte[] data, int length, int guard)
	{
		codec.store(id, data, length);
	}

	void store(int id, byte[] data, int length)
	{
		synchronized (records)
		{
			records.put(id, Arrays.copyOf(data, length));
		}
	}

	byte[] encode(int id, byte guard)
	{
		synchronized (records)
		{
			byte[] record = records.get(id);
			return record == null ? null : record.clone();
		}
	}
}
