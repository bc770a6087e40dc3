package org.test.flashtest.sdcardcleaner.task;

import java.io.File;
import java.util.ArrayList;

import listener.ListCallback;
import model.FileItem;

import org.test.flashtest.sdcardcleaner.FindLargeFileActivity;

/**
 * Fast search for the largest files: reads the sizes from the media library's index instead of
 * walking the folders, so files that the index does not hold are not found.
 */
public class SearchForBigFilesAsyncTask2 extends SearchForBigFilesAsyncTask {

    public SearchForBigFilesAsyncTask2(FindLargeFileActivity activity, int maxCount, float minSize, float percent, boolean protectHidden,
                                       boolean protectNoMedia, ArrayList<File> rootDirs, ListCallback<ArrayList<FileItem>> callback) {
        super(activity, maxCount, minSize, percent, protectHidden, protectNoMedia, rootDirs, callback);
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        queryMediaStore(activity, rootDirs, "_size >= ?", new String[]{String.valueOf((long) minSize)}, "_size DESC",
                protectHidden, protectNoMedia, this::offer);
        return toList();
    }
}
