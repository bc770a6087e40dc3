package org.test.flashtest.sdcardcleaner.task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.PriorityQueue;

import listener.ListCallback;
import model.FileItem;

import org.test.flashtest.sdcardcleaner.FindLargeFileActivity;

/**
 * Deep search for the largest files: walks every folder under the roots and keeps the maxCount
 * largest files of at least minSize bytes, handed on largest first.
 */
public class SearchForBigFilesAsyncTask extends FileSearchTask {
    protected final FindLargeFileActivity activity;
    protected final float minSize;
    /**
     * The largest files found so far, smallest on top so that it leaves first.
     */
    protected final PriorityQueue<File> largest = new PriorityQueue<File>(11, (a, b) -> Long.compare(a.length(), b.length()));

    public SearchForBigFilesAsyncTask(FindLargeFileActivity activity, int maxCount, float minSize, float percent, boolean protectHidden,
                                      boolean protectNoMedia, ArrayList<File> rootDirs, ListCallback<ArrayList<FileItem>> callback) {
        super(activity.getRefreshLayout(), maxCount, protectHidden, protectNoMedia, rootDirs, callback);
        this.activity = activity;
        this.minSize = minSize;
    }

    @Override
    protected ArrayList<FileItem> doInBackground(Void... params) {
        walk(rootDirs, protectHidden, protectNoMedia, this::offer);
        return toList();
    }

    protected boolean offer(File file) {
        if (file.isFile() && file.length() >= minSize) {
            largest.add(file);
            if (largest.size() > maxCount) {
                largest.poll();
            }
        }
        return true;
    }

    protected ArrayList<FileItem> toList() {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        while (!largest.isEmpty()) {
            items.add(new FileItem(largest.poll()));
        }
        Collections.reverse(items);
        return items;
    }
}
