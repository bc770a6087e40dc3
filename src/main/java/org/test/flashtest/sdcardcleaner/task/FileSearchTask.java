package org.test.flashtest.sdcardcleaner.task;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

import bi.SearchTask;
import listener.ListCallback;
import model.FileItem;

/**
 * The common part of the cleaner's list searches: the roots, the most entries to find, the protect
 * settings, and the screen's callback that gets the list.
 */
abstract class FileSearchTask extends SearchTask {
    protected final int maxCount;
    protected final boolean protectHidden;
    protected final boolean protectNoMedia;
    protected final ArrayList<File> rootDirs;
    private final ListCallback<ArrayList<FileItem>> callback;

    FileSearchTask(SwipeRefreshLayout refreshView, int maxCount, boolean protectHidden, boolean protectNoMedia, ArrayList<File> rootDirs,
                   ListCallback<ArrayList<FileItem>> callback) {
        super(refreshView);
        this.maxCount = maxCount;
        this.protectHidden = protectHidden;
        this.protectNoMedia = protectNoMedia;
        this.rootDirs = rootDirs;
        this.callback = callback;
    }

    @Override
    protected void deliver(Object result) {
        callback.onResult((ArrayList<FileItem>) result);
    }
}
