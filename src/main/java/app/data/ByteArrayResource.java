/*
 * Wraps a non-null byte array as a recyclable resource whose size is the array length. get returns
 * that same array, and recycle has nothing to release.
 */
package app.data;

import resource.RecyclableResource;
import util.Checks;

/**
 * Resource for byte array.
 */
public class ByteArrayResource implements RecyclableResource {
	private final byte[] bytes;

	public ByteArrayResource(byte[] bytes) {
		this.bytes = (byte[]) Checks.checkNotNull(bytes);
	}

	@Override
	public Class getResourceClass() {
		return byte[].class;
	}

	@Override
	public int getSize() {
		return bytes.length;
	}

	@Override
	public byte[] get() {
		return bytes;
	}

	@Override
	public void recycle() {
		// Not required.
	}
}
