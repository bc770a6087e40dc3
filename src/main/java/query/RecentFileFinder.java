/*
 * Reads the media library's files, newest change first, for the history page: each entry with its
 * size and change date as the row's text. The load ends early when the task is stopped.
 */
package query;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.Formatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.RecentFileItem;

import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.history.task.ReadRecentFileListTask;

public class RecentFileFinder {

    public void loadRecentFiles(HistoryActivity activity, SimpleDateFormat dateFormat, ArrayList<RecentFileItem> list, ReadRecentFileListTask task) {
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};
        Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), columns, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext() && !task.isCancelled()) {
                String path = cursor.getString(0);
                if (path == null) {
                    continue;
                }
                String date = dateFormat.format(new Date(cursor.getLong(2) * 1000L));
                list.add(new RecentFileItem(new File(path), Formatter.formatFileSize(activity, cursor.getLong(1)) + "  " + date));
            }
        } finally {
            cursor.close();
        }
    }
}
