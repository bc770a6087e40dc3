/*
 * Exposes the bytes of a ByteSource from start up to, but not including, end as an InputStream.
 * The constructor seeks the source to start, and each read advances position until it equals end,
 * which then reports end of stream. No read seeks again, so other reads on the same source would
 * shift what this stream returns.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends InputStream {
	private final long start;
	private final long end;
	private long position;

	private ByteSource source;

	public BoundedInputStream(ByteSource source, long start, long end) throws IOException {
		this.source = source;

		this.start = start;
		this.position = start;

		this.end = end;

		source.seekTo(start);
	}

	@Override
	public int read() throws IOException {
		if (position == end) {
			return -1;
		} else {
			int b = source.read();
			position++;
			return b;
		}
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {

		if (length == 0) {
			return 0;
		} else if (position == end) {
			return -1;
		} else {
			// The request is capped at the bytes left. Example: with 10 bytes left, a 4096-byte
			// request reads at most 10.
			int count = source.read(buffer, offset, (int) Math.min(length, end - position));
			position += count;
			return count;
		}

	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
}
