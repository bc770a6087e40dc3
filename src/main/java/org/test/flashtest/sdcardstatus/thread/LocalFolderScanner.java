package org.test.flashtest.sdcardstatus.thread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import bi.SearchTask;
import filebrowser.FolderCache;

import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;

/**
 * Deep scan for the storage usage screen: walks every folder under the root, hidden ones too, and
 * adds each file's size to FolderCache for all folders above it. The callback gets the number of
 * files found.
 */
public class LocalFolderScanner extends SearchTask {

    public interface ScanCallback {
        void onScanned(Integer fileCount);
    }

    protected final SDCardStatusActivity activity;
    protected final File root;
    private final ScanCallback callback;
    protected int fileCount;

    public LocalFolderScanner(SDCardStatusActivity activity, String rootPath, Boolean unused1, Boolean unused2, ScanCallback callback) {
        super(null);
        this.activity = activity;
        this.root = new File(rootPath);
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        walk(new ArrayList<File>(Collections.singletonList(root)), false, false, this::add);
        return fileCount;
    }

    protected boolean add(File file) {
        if (file.isFile()) {
            FolderCache.addFile(root, file, file.length());
            fileCount++;
        }
        return true;
    }

    @Override
    protected void deliver(Object count) {
        callback.onScanned((Integer) count);
    }
}
