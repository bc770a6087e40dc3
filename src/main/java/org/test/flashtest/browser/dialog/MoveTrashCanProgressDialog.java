/*
 * Moves files into the trash can behind the file-job progress dialog instead of deleting them.
 * Each call gets its own folder in the trash can, named by the time of the call, under which every
 * file keeps its whole original path, so that files of the same name never meet and each one can
 * be put back where it was. The callback gets Boolean.TRUE when every file was moved.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import callback.ResultCallback;

import storage.AppPaths;

public class MoveTrashCanProgressDialog extends CmdProgressDialog {
    /**
     * The trash can's folder.
     */
    public static final String TRASH_DIR = AppPaths.dataDir + "/.trashcan";

    private MoveTrashCanProgressDialog(Activity activity, String title, ArrayList<String> paths, ResultCallback callback) {
        super(activity, 2, title, TRASH_DIR + "/" + System.currentTimeMillis(), paths, callback);
    }

    public static void start(Activity activity, String title, File[] files, ResultCallback callback) {
        ArrayList<String> paths = new ArrayList<String>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        new MoveTrashCanProgressDialog(activity, title, paths, callback).startTask();
    }

    @Override
    protected File destinationOf(File file) {
        return new File(targetPath, file.getAbsolutePath());
    }
}
