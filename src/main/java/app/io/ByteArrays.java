/*
 * Static helpers that read and write 16- and 32-bit integers in little- or big-endian byte order
 * at a given offset in a byte array. Every helper relies on the array's own bounds checks.
 */
package app.io;

public abstract class ByteArrays {
	public static final short readShortLE(byte[] b, int offset) {
		// Example: the bytes 0x34, 0x12 give 0x1234. Masking with 0xFF stops negative bytes from
		// sign-extending into the upper bits.
		return (short) (((b[offset + 1] & 0xFF) << 8) + (b[offset] & 0xFF));
	}

	public static final int readIntBE(byte[] b, int offset) {
		return ((b[offset] & 0xFF) << 8 | (b[offset + 1] & 0xFF)) << 16 | ((b[offset + 2] & 0xFF) << 8 | (b[offset + 3] & 0xFF));
	}

	public static final int readIntLE(byte[] b, int offset) {
		return (b[offset + 3] & 0xFF) << 24 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 1] & 0xFF) << 8 | (b[offset] & 0xFF);
	}

	// Adds the low 16 bits of value to the little-endian short at offset, carrying into the high byte
	public static final void addShortLE(byte[] b, int offset, int value) {
		int carry;

		// The + binds before >>>, so the sum is shifted. Example: a low byte of 0xF0 plus a value
		// of 0x20 is 0x110, which gives a carry of 1.
		carry = (b[offset] & 0xFF) + (value & 0xFF) >>> 8;
		b[offset] += value & 0xFF;

		// The high byte is changed only when there is a carry or the value has bits above the low
		// byte.
		if (carry > 0 || (value & 0xFF00) != 0) {
			b[offset + 1] += ((value >>> 8) & 0xFF) + carry;
		}
	}

	public static final void writeIntBE(byte[] b, int offset, int value) {
		b[offset] = (byte) ((value >>> 24) & 0xFF);
		b[offset + 1] = (byte) ((value >>> 16) & 0xFF);
		b[offset + 2] = (byte) ((value >>> 8) & 0xFF);
		b[offset + 3] = (byte) (value & 0xFF);
	}

	public static final void writeIntLE(byte[] b, int offset, int value) {
		// A byte cast keeps just the low 8 bits, so these shifts need no mask.
		b[offset + 3] = (byte) (value >>> 24);
		b[offset + 2] = (byte) (value >>> 16);
		b[offset + 1] = (byte) (value >>> 8);
		b[offset] = (byte) (value & 0xFF);
	}

	public static final void writeShortLE(byte[] b, int offset, short value) {
		b[offset + 1] = (byte) (value >>> 8);
		b[offset] = (byte) (value & 0xFF);
	}
}
