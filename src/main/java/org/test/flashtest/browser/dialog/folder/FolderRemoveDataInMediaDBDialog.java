package org.test.flashtest.browser.dialog.folder;

import android.app.Activity;
import android.provider.MediaStore;

import app.ui.dialog.DialogHelper;
import callback.ResultCallback;

import org.test.flashtest.util.LogUtil;

import java.io.File;

/**
 * Asks, then removes a folder's files from the media database (its direct files, or everything
 * under it with allChildren); the callback gets true when the rows were removed, false when the
 * question was declined or the removal failed.
 */
public class FolderRemoveDataInMediaDBDialog {
    public static void show(final Activity activity, String title, final File folder, final boolean allChildren, final ResultCallback callback) {
        DialogHelper.showConfirm(activity, title, folder.getAbsolutePath(), new ResultCallback<Object>() {
            @Override
            public void run(Object ok) {
                if (!Boolean.TRUE.equals(ok)) {
                    callback.run(false);
                    return;
                }
                try {
                    String prefix = folder.getAbsolutePath() + "/";
                    String where = allChildren ? MediaStore.MediaColumns.DATA + " LIKE ?"
                            : MediaStore.MediaColumns.DATA + " LIKE ? AND " + MediaStore.MediaColumns.DATA + " NOT LIKE ?";
                    String[] args = allChildren ? new String[]{prefix + "%"} : new String[]{prefix + "%", prefix + "%/%"};
                    activity.getContentResolver().delete(MediaStore.Files.getContentUri("external"), where, args);
                    callback.run(true);
                } catch (Exception e) {
                    LogUtil.e(e);
                    callback.run(false);
                }
            }
        });
    }
}
