/*
 * Adapts a RandomAccessFile opened in read mode to ByteSource, taking read, read with offset and
 * close straight from RandomAccessFile.
 */
package app.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ReadOnlyFile extends RandomAccessFile implements ByteSource {
	public ReadOnlyFile(File file) throws FileNotFoundException {
		super(file, "r");
	}

	@Override
	public void seekTo(long pos) throws IOException {
		seek(pos);
	}

	@Override
	public int readInto(byte[] buf, int length) throws IOException {
		// readFully either fills all length bytes or throws EOFException, which is why length can
		// be returned as the count.
		readFully(buf, 0, length);
		return length;
	}

	@Override
	public long getPosition() throws IOException {
		return getFilePointer();
	}
}
