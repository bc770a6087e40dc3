/*
 * Builds the rows of a file or folder details dialog and hands them to the activity's UI thread.
 * run() picks the title from isDirectory, collects path, name, date, size, an optional link target
 * and permissions as DetailRow entries, then posts a FileInfoPoster that holds this loader and
 * reads fileInfo, thumbnail and activity through it.
 */
package org.test.flashtest.browser.root;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import java.util.ArrayList;

import filemodel.FileInfo;

import org.dalvero.zipperplus7.R;

import details.DetailRow;

class FileInfoLoader implements Runnable {
    final FileInfo fileInfo;
    Bitmap thumbnail;
    final RootFileBrowserAct activity;

    FileInfoLoader(RootFileBrowserAct act, FileInfo a_) {
        this.activity = act;
        fileInfo = a_;
        thumbnail = null;
    }

    public void run() {
        String diaTitle = null;
        // Nothing in run() assigns a bitmap afterwards, so the poster always receives a null
        // thumbnail from this method.
        thumbnail = null;
        if (fileInfo.isDirectory) {
            diaTitle = activity.getString(R.string.folder_details);
        } else {
            diaTitle = activity.getString(R.string.file_details);
        }
        String actionText = null;
        String c;
        actionText = fileInfo.date;


        ArrayList<DetailRow> dataList = new ArrayList<DetailRow>();

        c = activity.getString(R.string.file_info_path);
        dataList.add(new DetailRow(c, fileInfo.getPath()));

        c = activity.getString(R.string.file_info_name);
        dataList.add(new DetailRow(c, fileInfo.getName()));

        c = activity.getString(R.string.file_info_date);
        dataList.add(new DetailRow(c, actionText));

        c = activity.getString(R.string.file_info_size);
        // formatFileSize turns the raw byte count into a human-readable size string for the
        // activity's locale.
        dataList.add(new DetailRow(c, Formatter.formatFileSize(activity, fileInfo.getSize())));

        // The link row is added only for symlinks, so the list holds five rows, or six for a link.
        if(fileInfo.isSymlink()) {
            c = activity.getString(R.string.file_info_linked_to);
            dataList.add(new DetailRow(c, fileInfo.getLinkTarget()));
        }

        c = activity.getString(R.string.file_info_permission);
        dataList.add(new DetailRow(c, fileInfo.permissions));

        activity.runOnUiThread(new FileInfoPoster(this, diaTitle, dataList));

    }
}
