/*
 * Builds a multi-line details text for one file or folder in doInBackground and shows it in a
 * dialog in onPostExecute. The size and counts come from measure, a recursive walk that
 * DetailFileListTask also uses. measure fills a three-slot long array and checks the task's
 * cancelled flag at each entry, so stopTask cuts the walk short and leaves partial totals.
 */
package org.test.flashtest.browser.task;

import android.text.format.DateFormat;
import android.text.format.Formatter;

import app.filelist.FileItem;
import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import android.app.Activity;
import org.test.flashtest.util.CommonTask;

import java.io.File;
import java.util.Date;

/**
 * Shows one item's details: name, folder, size (a folder's whole content, counted off the main
 * thread, with its number of files and folders), date and permissions.
 */
public class DetailFileTask extends CommonTask<Void, Void, String> {
    private final Activity activity;
    private final FileItem item;

    public DetailFileTask(Activity activity, FileItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void stopTask() {
        cancel(false);
    }

    @Override
    protected String doInBackground(Void... params) {
        File f = item.file;
        long[] total = new long[3];
        // For a plain file measure adds its length and one file, so total[0] is its size; for a
        // folder it is the sum over the whole tree.
        measure(f, total, this);
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.file_info_name)).append(": ").append(f.getName()).append('\n');
        sb.append(activity.getString(R.string.file_info_path)).append(": ").append(f.getParent()).append('\n');
        sb.append(activity.getString(R.string.file_info_size)).append(": ").append(Formatter.formatFileSize(activity, total[0]));
        if (f.isDirectory()) {
            // measure counts the folder itself in total[2], so one is taken off. A folder holding
            // two files and one subfolder gives total[2] = 2 and shows "2 files, 1 folder".
            sb.append(" (").append(total[1]).append(' ').append(activity.getString(R.string.file))
                    .append(", ").append(total[2] - 1).append(' ').append(activity.getString(R.string.file_info_folder)).append(')');
        }
        sb.append('\n');
        sb.append(activity.getString(R.string.file_info_date)).append(": ")
                .append(DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(f.lastModified()))).append('\n');
        sb.append(activity.getString(R.string.file_info_permission)).append(": ")
                .append(f.canRead() ? 'r' : '-').append(f.canWrite() ? 'w' : '-').append(f.canExecute() ? 'x' : '-');
        return sb.toString();
    }

    /**
     * Adds f's bytes to total[0], its files to total[1] and its folders (itself included) to
     * total[2]; stops when task is cancelled.
     */
    static void measure(File f, long[] total, CommonTask<?, ?, ?> task) {
        // The flag is checked on every recursive call, so a cancel takes effect at the next entry
        // visited, not only at the start.
        if (task.isCancelled()) {
            return;
        }
        if (f.isDirectory()) {
            total[2]++;
            // listFiles gives null when the folder cannot be listed; such a folder still counts in
            // total[2] but adds nothing else.
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    measure(child, total, task);
                }
            }
        } else {
            total[0] += f.length();
            total[1]++;
        }
    }

    @Override
    protected void onPostExecute(String text) {
        // No dialog is shown for a screen that is already closing.
        if (!activity.isFinishing()) {
            DialogHelper.showMessage(activity, activity.getString(item.file.isDirectory() ? R.string.folder_details : R.string.file_details), text);
        }
    }
}
