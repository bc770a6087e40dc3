/*
 * Opens the file named by the "filepath" extra read-only and lets a ListView page through it with
 * HexAdapter. getCount derives the row count from the length taken at open. getItem seeks to a
 * row's offset, reads up to 16 bytes into a shared buffer and hands them to formatLine. The one
 * RandomAccessFile serves every row and is closed in onDestroy; if it cannot be opened, the
 * activity shows a toast and finishes without an adapter.
 */
package org.test.flashtest.viewer.hex;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Shows the file of extra "filepath" as hex lines: offset, 16 bytes in hex, their printable
 * characters. Each line is read from the file when the list shows it, so large files are not loaded.
 */
public class HexViewerActivity extends MyAppCompatActivity {

    private static final int BYTES_PER_LINE = 16;

    private RandomAccessFile file;
    private long length;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hex_viewer_activity);
        setTitle(R.string.hex_viewer_title);

        // A missing extra makes new File(null) throw NullPointerException, which the catch below
        // turns into the same toast and finish.
        String path = getIntent().getStringExtra("filepath");
        ((TextView) findViewById(R.id.filePathTv)).setText(path);
        try {
            file = new RandomAccessFile(new File(path), "r");
            length = file.length();
        } catch (Exception e) {
            LogUtil.e(e);
            ToastUtil.show(this, R.string.msg_file_not_exist, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        ((ListView) findViewById(R.id.hexLv)).setAdapter(new HexAdapter());
    }

    @Override
    protected void onDestroy() {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            LogUtil.e(e);
        }
        super.onDestroy();
    }

    /** Line "OOOOOOOO  hh hh ..  chars" of the count bytes of buf that start at offset. */
    static String formatLine(long offset, byte[] buf, int count) {
        // Example: offset 32 with the two bytes 'H','i' gives "00000020 ", then " 48 69", fourteen
        // three-space blanks, two spaces and "Hi".
        StringBuilder hex = new StringBuilder(String.format("%08X ", offset));
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < BYTES_PER_LINE; i++) {
            if (i < count) {
                // Masking turns the signed byte into 0..255, so 0xFF prints as FF rather than as a
                // negative value.
                int b = buf[i] & 0xFF;
                hex.append(String.format(" %02X", b));
                chars.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            } else {
                // Padding keeps the character column aligned on a short last line.
                hex.append("   ");
            }
        }
        return hex.append("  ").append(chars).toString();
    }

    private class HexAdapter extends BaseAdapter {
        private final byte[] buf = new byte[BYTES_PER_LINE];

        @Override
        public int getCount() {
            // Rounds up: a 33-byte file gives (33 + 15) / 16 = 3 rows, and an empty file gives 0.
            return (int) ((length + BYTES_PER_LINE - 1) / BYTES_PER_LINE);
        }

        @Override
        public Object getItem(int position) {
            // The long multiply keeps offsets beyond the int range from overflowing.
            long offset = (long) position * BYTES_PER_LINE;
            int count = 0;
            try {
                file.seek(offset);
                int n;
                // read may return fewer bytes than asked, so this loops until the line is full or
                // read returns -1 at end of file; the last line can be short.
                while (count < BYTES_PER_LINE && (n = file.read(buf, count, BYTES_PER_LINE - count)) > 0) {
                    count += n;
                }
            } catch (IOException e) {
                // On a read error the row shows only the bytes read before it.
                LogUtil.e(e);
            }
            return formatLine(offset, buf, count);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(HexViewerActivity.this);
                view.setTypeface(Typeface.MONOSPACE);
                view.setSingleLine(true);
            }
            view.setText((String) getItem(position));
            return view;
        }
    }
}
