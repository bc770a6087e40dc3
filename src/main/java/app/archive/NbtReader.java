/*
 * Reads the level.dat of a pocket/bedrock world: an 8-byte header (format version and body length,
 * little-endian ints) and then one little-endian NBT compound. Every top-level value that is a
 * number or a string (LevelName, GameType, LastPlayed, RandomSeed, SpawnX, Time, ...) is put into
 * the map as text; nested compounds and lists are skipped. The map is cleared first, since callers
 * reuse one map for every file and take a LevelName entry to mean a world.
 */
package app.archive;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.BufferedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class NbtReader {
    private static final int TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5,
            TAG_DOUBLE = 6, TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11,
            TAG_LONG_ARRAY = 12;

    public static void read(File levelDat, HashMap map) throws IOException {
        map.clear();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(levelDat)))) {
            readIntLE(in); // format version
            readIntLE(in); // body length
            if (in.readUnsignedByte() != TAG_COMPOUND) {
                throw new IOException("Not a level file: " + levelDat);
            }
            readString(in); // root name
            int type;
            while ((type = in.readUnsignedByte()) != TAG_END) {
                String name = readString(in);
                Object value = readValue(in, type);
                if (value != null) {
                    map.put(name, String.valueOf(value));
                }
            }
        }
    }

    /** The value of a scalar tag; a nested tag is read past and gives null. */
    private static Object readValue(DataInputStream in, int type) throws IOException {
        switch (type) {
            case TAG_BYTE:
                return in.readByte();
            case TAG_SHORT:
                return (short) (in.readUnsignedByte() | (in.readUnsignedByte() << 8));
            case TAG_INT:
                return readIntLE(in);
            case TAG_LONG:
                return readLongLE(in);
            case TAG_FLOAT:
                return Float.intBitsToFloat(readIntLE(in));
            case TAG_DOUBLE:
                return Double.longBitsToDouble(readLongLE(in));
            case TAG_STRING:
                return readString(in);
            case TAG_BYTE_ARRAY:
                skip(in, readIntLE(in));
                return null;
            case TAG_INT_ARRAY:
                skip(in, 4L * readIntLE(in));
                return null;
            case TAG_LONG_ARRAY:
                skip(in, 8L * readIntLE(in));
                return null;
            case TAG_LIST: {
                int elementType = in.readUnsignedByte();
                int count = readIntLE(in);
                for (int i = 0; i < count; i++) {
                    readValue(in, elementType);
                }
                return null;
            }
            case TAG_COMPOUND: {
                int t;
                while ((t = in.readUnsignedByte()) != TAG_END) {
                    readString(in);
                    readValue(in, t);
                }
                return null;
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static long readLongLE(DataInputStream in) throws IOException {
        return Long.reverseBytes(in.readLong());
    }

    private static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s <= 0) {
                throw new EOFException();
            }
            n -= s;
        }
    }
}
