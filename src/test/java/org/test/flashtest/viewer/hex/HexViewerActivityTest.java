/*
 * Checks that the hex viewer, opened with a file path in the "filepath" intent extra, lists the
 * file as one row per 16 bytes: an eight-digit hex offset, the bytes in upper-case hex, then a
 * text column with a dot for each unprintable byte. A 21-byte file gives one full row and a short
 * second row padded so its text column lines up.
 */
package org.test.flashtest.viewer.hex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HexViewerActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As the file lists start it: 16 bytes a line, offset, hex and printable characters. */
    @Test
    public void showsFileBytesAsHexLines() throws Exception {
        File file = tmp.newFile("data.bin");
        byte[] bytes = new byte[21];
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) (i * 17);   // 00 11 22 ... FF
        }
        System.arraycopy("Hello".getBytes("US-ASCII"), 0, bytes, 16, 5);
        Files.write(file.toPath(), bytes);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HexViewerActivity.class);
        intent.putExtra("filepath", file.getPath());
        HexViewerActivity activity = Robolectric.buildActivity(HexViewerActivity.class, intent).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.hexLv);
        ListAdapter adapter = list.getAdapter();
        // 21 bytes at 16 per row round up to 2 rows: offsets 0x00 and 0x10.
        assertEquals(2, adapter.getCount());
        TextView first = (TextView) adapter.getView(0, null, list);
        // In the text column 0x22, 0x33, 0x44, 0x55, 0x66 and 0x77 are the ASCII characters ", 3,
        // D, U, f and w; 0x00, 0x11 and 0x88 through 0xFF print as dots.
        assertEquals("00000000  00 11 22 33 44 55 66 77 88 99 AA BB CC DD EE FF  ..\"3DUfw........",
                first.getText().toString());
        // Five bytes fill five hex slots, and each of the 11 empty slots is padded with three
        // spaces (two digits and a separator), so "Hello" starts in the same column as the first
        // row's text.
        assertEquals("00000010  48 65 6C 6C 6F" + "   ".repeat(11) + "  Hello", adapter.getItem(1));
    }
}
