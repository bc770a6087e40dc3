/*
 * Extracts a display name from a TrueType font file. It checks the header, scans the table
 * directory for the name table, loads that table into memory and decodes records whose name ID is
 * 4, using a charset chosen by platform. The low-level readers all act on the file field, which
 * readFontName opens and closes within one call, so they work only during that call. Any read
 * error or unknown format yields null.
 */
package app.font.list;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.test.flashtest.util.LogUtil;

class FontNameReader {

    public final short PLATFORM_UNICODE = 0;
    public final short PLATFORM_MACINTOSH = 1;
    public final short PLATFORM_ISO = 2;
    public final short PLATFORM_WINDOWS = 3;

    private RandomAccessFile file = null;

    /**
     * Reads a big-endian unsigned 16-bit value from the buffer; for bytes 0x01 0x02 it gives 258.
     */
    private int readUInt16At(byte[] data, int p) {
        return ((data[p] & 0xFF) << 8)
                | (data[p + 1] & 0xFF);
    }

    /**
     * A single read that returns fewer bytes than the buffer holds, or -1 at end of file, is
     * turned into an IOException.
     */
    private void readFully(byte[] b) throws IOException {
        int len = file.read(b);
        if (len != b.length) {
            throw new IOException();
        }
    }

    /**
     * Masking keeps each byte in 0..255, so the shifts in the callers combine unsigned parts.
     */
    private int readUInt8() throws IOException {
        return file.read() & 0xFF;
    }

    private int readInt32() throws IOException {
        return (readUInt8() << 24)
                | (readUInt8() << 16)
                | (readUInt8() << 8)
                | readUInt8();
    }

    private int readUInt16() throws IOException {
        return (readUInt8() << 8) | readUInt8();
    }

    /**
     * Reads the full font name (name ID 4) from the font's 'name' table.
     * Returns null if the file is not a TrueType font or no name was found.
     */
    public String readFontName(String fontFileName) {

        try {
            file = new RandomAccessFile(fontFileName, "r");

            // Only two header values are accepted; anything else gives null without the tables
            // being read.
            int sfntVersion = readInt32(); // sfnt version
            if (sfntVersion != 0x74727565 && sfntVersion != 0x00010000) {
                return null;
            }

            int table_count = readUInt16();  // numTables
            readUInt16();  // searchRange
            readUInt16();  // entrySelector
            readUInt16();  // rangeShift

            // Each directory entry is four 32-bit values, and only the first (tag), third (offset)
            // and fourth (size) are used; the method returns on the first name table that yields a
            // non-empty name.
            for (int table = 0; table < table_count; table++) {
                int directoryInfo[] = new int[4];

                for (int i = 0; i < 4; i++) {
                    int fourCC = readInt32();
                    directoryInfo[i] = fourCC;
                }
                int tableId = directoryInfo[0];
                int tableOffset = directoryInfo[2];
                int tableSize = directoryInfo[3];

                // See if it is the name table.
                if (tableId != 0x6E616D65) {
                    // Not the right table.
                    continue;
                }
                // The whole table is loaded so that record fields and strings can be read by
                // offset from the buffer; the string area offset comes from bytes 4-5 of the
                // table.
                byte[] nameTable = new byte[tableSize];
                file.seek(tableOffset);
                readFully(nameTable);

                // Read the name table record count and string offset
                int nameTableRecordCount = readUInt16At(nameTable, 2);
                int nameTableRecordOffset = readUInt16At(nameTable, 4);
                String fontName = "";

                // Iterate through all the name table records to get the name
                for (int record = 0; record < nameTableRecordCount; record++) {
                    int p = record * 12;
                    int platformId = readUInt16At(nameTable, p + 6);
                    int encodingId = readUInt16At(nameTable, p + 8);
                    int nameId = readUInt16At(nameTable, p + 12);
                    if (nameId != 4) {
                        // Not the record we are looking for.
                        continue;
                    }
                    if (platformId != PLATFORM_UNICODE &&
                            platformId != PLATFORM_MACINTOSH &&
                            platformId != PLATFORM_ISO &&
                            platformId != PLATFORM_WINDOWS) {
                        // Not a known platform ID.
                        continue;
                    }

                    /**
                     * The string position is relative to the string area, so that area's offset is
                     * added; a record whose bytes would pass the table end is skipped.
                     */
                    int nameLength = readUInt16At(nameTable, p + 14);
                    int nameOffset = readUInt16At(nameTable, p + 16) + nameTableRecordOffset;

                    // Sanity check the offset and length
                    if (nameOffset < 0 || (nameOffset + nameLength) > nameTable.length) {
                        // Invalid name offset/length
                        continue;
                    }

                    /**
                     * Every matching record overwrites fontName, so the last valid record wins.
                     * Unicode and Windows names are decoded as UTF-16, which Java reads big-endian
                     * when there is no byte-order mark. Macintosh encoding 3 is decoded as EUC-KR,
                     * and other Macintosh names use the platform default charset.
                     */
                    if (platformId == PLATFORM_UNICODE) {
                        fontName = new String(nameTable, nameOffset, nameLength, "UTF-16");
                    } else if (platformId == PLATFORM_MACINTOSH) {
                        if (encodingId == 3) {
                            // Korean
                            fontName = new String(nameTable, nameOffset, nameLength, "EUC-KR");
                        } else {
                            fontName = new String(nameTable, nameOffset, nameLength);
                        }
                    } else if (platformId == PLATFORM_ISO) {
                        fontName = new String(nameTable, nameOffset, nameLength, "US-ASCII");
                    } else if (platformId == PLATFORM_WINDOWS) {
                        fontName = new String(nameTable, nameOffset, nameLength, "UTF-16");
                    }

                    LogUtil.d("FontListManager", fontName);
                }

                // An empty result moves on to any later directory entry instead of returning.
                if (!TextUtils.isEmpty(fontName)) {
                    return fontName;
                }
            }
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        }

        return null;
    }

}
