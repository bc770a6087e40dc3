package org.test.flashtest.browser.task;

import android.text.format.Formatter;

import app.filelist.FileItem;
import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;

import java.util.ArrayList;

/**
 * Shows the details of several items together: how many files and folders they hold and their
 * whole size, counted off the main thread. When some items are selected only those count, else
 * all that are listed (the ".." row aside).
 */
public class DetailFileListTask extends CommonTask<Void, Void, String> {
    private final FileBrowserActivity activity;
    private final ArrayList<FileItem> items;

    public DetailFileListTask(FileBrowserActivity activity, ArrayList<FileItem> items) {
        this.activity = activity;
        this.items = new ArrayList<>(items);
    }

    public void stopTask() {
        cancel(false);
    }

    @Override
    protected String doInBackground(Void... params) {
        boolean anySelected = false;
        for (FileItem item : items) {
            anySelected |= item.loading;
        }
        long[] total = new long[3];
        for (FileItem item : items) {
            if ((!anySelected || item.loading) && !"..".equals(item.rawName)) {
                DetailFileTask.measure(item.file, total, this);
            }
        }
        return activity.getString(R.string.file) + ": " + total[1] + "\n"
                + activity.getString(R.string.file_info_folder) + ": " + total[2] + "\n"
                + activity.getString(R.string.file_info_size) + ": " + Formatter.formatFileSize(activity, total[0]);
    }

    @Override
    protected void onPostExecute(String text) {
        if (!activity.isFinishing()) {
            DialogHelper.showMessage(activity, activity.getString(R.string.file_details), text);
        }
    }
}
