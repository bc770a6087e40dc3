package org.test.flashtest.sdcardstatus.thread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;

/**
 * Fast scan for the storage usage screen: takes the files under the root from the media
 * library's index instead of walking the folders, so files that the index does not hold are not
 * counted.
 */
public class MediaStoreFolderScanner extends LocalFolderScanner {

    public MediaStoreFolderScanner(SDCardStatusActivity activity, String rootPath, Boolean unused1, Boolean unused2, ScanCallback callback) {
        super(activity, rootPath, unused1, unused2, callback);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        queryMediaStore(activity, new ArrayList<File>(Collections.singletonList(root)), "1 = 1", new String[0], null, false, false, this::add);
        return fileCount;
    }
}
