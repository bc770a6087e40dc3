package org.test.flashtest.sdcardcleaner.task;

import java.io.File;
import java.util.ArrayList;

import listener.ListCallback;
import model.FileItem;

import org.test.flashtest.sdcardcleaner.FindZeroByteFileActivity;

/**
 * Deep search for empty (zero-byte) files: walks every folder under the roots and hands on at
 * most fileCount of them, in the order found.
 */
public class SearchForZeroByteFileAsyncTask extends FileSearchTask {
    protected final FindZeroByteFileActivity activity;
    protected final ArrayList<FileItem> found = new ArrayList<FileItem>();

    public SearchForZeroByteFileAsyncTask(FindZeroByteFileActivity activity, int fileCount, float threshold, boolean protectHidden,
                                          boolean protectNoMedia, ArrayList<File> rootDirs, ListCallback<ArrayList<FileItem>> callback) {
        super(activity.getSwipeRefreshLayout(), fileCount, protectHidden, protectNoMedia, rootDirs, callback);
        this.activity = activity;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        walk(rootDirs, protectHidden, protectNoMedia, this::offer);
        return found;
    }

    /**
     * Returns false once fileCount files are found, which ends the search.
     */
    protected boolean offer(File file) {
        if (file.isFile() && file.length() == 0) {
            found.add(new FileItem(file));
        }
        return found.size() < maxCount;
    }
}
