package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import callback.ResultCallback;

import org.test.flashtest.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;

import storage.AppPaths;

/**
 * Moves files into the trash can (TRASH_DIR) behind a progress dialog. Each item keeps its name,
 * or gets a free one, and the folder's ".index" file records where it came from so it can be
 * restored. The callback gets true when every item was moved.
 */
public class MoveTrashCanProgressDialog2 {
    public static final File TRASH_DIR = new File(AppPaths.dataDir, ".trashcan");

    public static void show(Activity activity, String title, File[] files, ResultCallback callback) {
        moveInto(activity, title, files, TRASH_DIR, callback);
    }

    /**
     * Moves files into folder (made when missing) off the main thread, recording each one's old
     * path in folder/.index; the callback runs on the main thread.
     */
    public static void moveInto(Context context, String title, final File[] files, final File folder, final ResultCallback callback) {
        final ProgressDialog dialog = ProgressJob.showBar(context, title, files.length);
        ProgressJob.run(dialog, "MoveIntoFolder", new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                boolean ok = folder.isDirectory() || folder.mkdirs();
                File indexFile = new File(folder, ".index");
                Properties index = new Properties();
                if (indexFile.exists()) {
                    try (FileInputStream in = new FileInputStream(indexFile)) {
                        index.load(in);
                    }
                }
                for (int i = 0; i < files.length && ok; i++) {
                    final int done = i;
                    ProgressJob.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setProgress(done);
                        }
                    });
                    String stored = files[i].isDirectory() ? FileUtil.getUniqueFolderName(files[i].getName(), folder)
                            : FileUtil.getUniqueFileName(files[i].getName(), folder);
                    ok = CmdProgressDialog2.moveTo(files[i], new File(folder, stored));
                    index.setProperty(stored, files[i].getAbsolutePath());
                }
                try (FileOutputStream out = new FileOutputStream(indexFile)) {
                    index.store(out, null);
                }
                return ok;
            }
        }, callback);
    }
}
