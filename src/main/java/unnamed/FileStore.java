package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class FileStore
{
	private FileStore()
	{
	}

	/**
	 * Opens name under directory (directory itself for an empty name), for writing when write.
	 */
	static FileStream open(String name, String directory, boolean write, int guard) throws IOException
	{
		return new FileStream(new RandomAccessFile(new File(directory, name), write ? "rw" : "r"));
	}
}
