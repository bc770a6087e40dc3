/*
 * Random-access byte input that supports seeking to a position and reading from it, as
 * BoundedInputStream does through seekTo and the read methods.
 */
package app.io;

import java.io.IOException;

public interface ByteSource {
	public void seekTo(long pos) throws IOException;

	public int readInto(byte[] buf, int length) throws IOException;

	public long getPosition() throws IOException;

	public int read(byte[] buffer, int offset, int length) throws IOException;

	public int read() throws IOException;

	public void close() throws IOException;
}
