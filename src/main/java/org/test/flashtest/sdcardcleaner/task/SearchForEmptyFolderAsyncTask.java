package org.test.flashtest.sdcardcleaner.task;

import java.io.File;
import java.util.ArrayList;

import listener.ListCallback;
import model.FileItem;

import org.test.flashtest.sdcardcleaner.FindEmptyFolderActivity;

/**
 * Walks the folders under the roots (not the roots themselves) and hands on at most maxCount
 * folders that hold nothing, in the order found.
 */
public class SearchForEmptyFolderAsyncTask extends FileSearchTask {

    public SearchForEmptyFolderAsyncTask(FindEmptyFolderActivity activity, int maxCount, float threshold, boolean protectHidden,
                                         ArrayList<File> rootDirs, ListCallback<ArrayList<FileItem>> callback) {
        super(activity.getSwipeRefreshLayout(), maxCount, protectHidden, false, rootDirs, callback);
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        final ArrayList<FileItem> found = new ArrayList<FileItem>();
        walk(rootDirs, protectHidden, protectNoMedia, file -> {
            if (file.isDirectory()) {
                String[] names = file.list();
                if (names != null && names.length == 0) {
                    found.add(new FileItem(file));
                }
            }
            return found.size() < maxCount;
        });
        return found;
    }
}
