/*
 * Wraps an open RandomAccessFile. length gives its size in bytes, read returns the count read or
 * -1 at end of file, and close releases it.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

class FileStream
{
	final RandomAccessFile file;

	FileStream(RandomAccessFile file)
	{
		this.file = file;
	}

	long length(int guard) throws IOException
	{
		return file.length();
	}

	static int read(FileStream stream, byte[] data, int offset, int length, byte guard) throws IOException
	{
		return stream.file.read(data, offset, length);
	}

	void close(int guard) throws IOException
	{
		file.close();
	}
}
