package org.test.flashtest.sdcardcleaner.task;

import java.io.File;
import java.util.ArrayList;

import listener.ListCallback;
import model.FileItem;

import org.test.flashtest.sdcardcleaner.FindZeroByteFileActivity;

/**
 * Fast search for empty files: takes the zero sizes from the media library's index instead of
 * walking the folders, so files that the index does not hold are not found.
 */
public class SearchForZeroByteFileAsyncTask2 extends SearchForZeroByteFileAsyncTask {

    public SearchForZeroByteFileAsyncTask2(FindZeroByteFileActivity activity, int fileCount, float threshold, boolean protectHidden,
                                           boolean protectNoMedia, ArrayList<File> rootDirs, ListCallback<ArrayList<FileItem>> callback) {
        super(activity, fileCount, threshold, protectHidden, protectNoMedia, rootDirs, callback);
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        queryMediaStore(activity, rootDirs, "_size = 0", new String[0], null, protectHidden, protectNoMedia, this::offer);
        return found;
    }
}
