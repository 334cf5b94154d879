package unnamed;

import java.io.RandomAccessFile;

class FileStream
{
	RandomAccessFile file;
}
