/*
 * The recent files screen (the first commit does not hold it; nothing opens it): hosts
 * MeidaRecentFileListPage, which lists the media library's files newest first. A tap opens the file
 * as the browser opens its type; a long press offers open and send.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.history.MeidaRecentFileListPage;
import org.test.flashtest.util.Util;

import java.io.File;
import java.util.ArrayList;

import model.RecentFileItem;

public class HistoryActivity extends Activity {
    private final MeidaRecentFileListPage page = new MeidaRecentFileListPage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity);
        page.attach(this, findViewById(android.R.id.content));
    }

    @Override
    protected void onDestroy() {
        page.stop();
        super.onDestroy();
    }

    public void openFile(RecentFileItem item, File file) {
        int type = item.mediaType;
        // The high nibble picks the viewer family, e.g. type 0x13 masks to 0x10 = 16 and opens the
        // image viewer.
        if ((type & 0xF0) == 16) {
            Util.startImgViewer(this, file, true);
        } else if ((type & 0xF0) == 48) {
            Util.startAudio(this, file, true);
        } else if ((type & 0xF0) == 64) {
            Util.startVideo(this, file, true);
        } else if (type == 96 || type == 97) {
            Util.startTxtViewer(this, file, true);
        } else if ((type & 0xF0) == 96) {
            Util.startExternalTxtViewer(this, file, type, true);
        } else if (type == 33) {
            Util.startPdfViewer(this, file, true);
        } else if (type == 35) {
            // APK and HTML files are opened with false as the last argument, unlike the other
            // types.
            Util.startApk(this, file, false);
        } else if (type == 36) {
            Util.startHtmlViewer(this, file, false);
        } else {
            // Any type not matched above goes to the relative viewer.
            Util.startRelativeViewer(this, file, true);
        }
    }

    public void showItemMenu(final RecentFileItem item, int position) {
        new AlertDialog.Builder(this).setTitle(item.name)
                .setItems(new String[]{getString(R.string.open), getString(R.string.send)}, (dialog, which) -> {
                    // Index 0 is "open" and uses the same type dispatch as a tap; any other index
                    // shares the file.
                    if (which == 0) {
                        openFile(item, item.file);
                    } else {
                        ArrayList<File> files = new ArrayList<File>();
                        files.add(item.file);
                        // Shares just this one file, with an empty MIME type.
                        Util.sendFileToOtherApp(this, files, "");
                    }
                }).show();
    }
}
