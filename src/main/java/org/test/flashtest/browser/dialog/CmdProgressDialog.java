/*
 * Runs a file job over a list of paths behind a progress dialog: op 1 copies them into targetPath,
 * op 2 moves them there, op 3 deletes them (folders with their contents). The dialog counts the
 * top-level paths and names the one in work; its stop button ends the job after the current path.
 * The callback gets Boolean.TRUE when every path was done, FALSE otherwise, on the main thread.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

/**
 * The progress values are pairs of an Integer count and a String name. The Boolean result goes
 * through onPostExecute or onCancelled to finish, which closes the dialog before the callback
 * runs.
 */
public class CmdProgressDialog extends CommonTask3<Void, Object, Boolean> {
    private final ArrayList<String> paths;
    private final int op;
    protected final String targetPath;
    private final ResultCallback callback;
    private final ProgressDialog dialog;

    protected CmdProgressDialog(Activity activity, int op, String title, String targetPath, ArrayList<String> paths, ResultCallback callback) {
        this.op = op;
        this.targetPath = targetPath;
        // A private copy, so changes the caller makes to its list afterwards cannot shift the
        // indexes the background loop walks.
        this.paths = new ArrayList<String>(paths);
        this.callback = callback;
        dialog = ProgressDialogX.createProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(paths.size());
        // Not cancelable, so back and outside taps leave the dialog showing while the job runs.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.stop), (d, which) -> stopTask());
    }

    public static void start(Activity activity, int op, String title, String targetPath, ArrayList<String> paths, ResultCallback callback) {
        new CmdProgressDialog(activity, op, title, targetPath, paths, callback).startTask();
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ok = true;
        for (int i = 0; i < paths.size(); i++) {
            // __isStop() is tested before each top-level path here and before each child inside
            // delete and copy. A stop can therefore end the job partway through a folder, leaving
            // it partly copied or deleted.
            if (__isStop()) {
                return Boolean.FALSE;
            }
            File file = new File(paths.get(i));
            // Progress i counts the paths already handled: with three paths, work on the second
            // one shows 1 of 3.
            publishProgress(i, file.getName());
            try {
                if (op == 3) {
                    ok &= delete(file);
                } else {
                    File dest = destinationOf(file);
                    // The parent is made first because destinationOf may nest the path, as the
                    // trash-can subclass does with the full original path. The result of mkdirs is
                    // not checked; a missing parent makes the rename or copy fail instead.
                    dest.getParentFile().mkdirs();
                    // && binds tighter than ||. For op 2 a rename is tried, and when it fails (for
                    // example across storages) the path is copied and its source then deleted. For
                    // op 1, op == 2 is false, so the path is only copied. &= does not
                    // short-circuit, so later paths still run after a failure.
                    ok &= op == 2 && file.renameTo(dest) || copy(file, dest) && (op != 2 || delete(file));
                }
            } catch (Exception e) {
                // An exception marks the job failed, but the loop goes on with the next path.
                LogUtil.e(e);
                ok = false;
            }
        }
        // Reached only when no stop was seen; it fills the bar to its max and clears the name.
        publishProgress(paths.size(), "");
        return ok;
    }

    /**
     * Where a copied or moved path goes: into targetPath under its own name.
     */
    protected File destinationOf(File file) {
        // With targetPath /sdcard/Dest and file /a/b.txt, the result is /sdcard/Dest/b.txt.
        return new File(targetPath, file.getName());
    }

    /**
     * Deletes children depth first and returns false at the first child that fails or at a stop,
     * leaving the folder in place. listFiles gives null for a plain file, so the loop is skipped.
     * A path that is already gone counts as deleted.
     */
    private boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                if (__isStop() || !delete(child)) {
                    return false;
                }
            }
        }
        return file.delete() || !file.exists();
    }

    private boolean copy(File src, File dest) throws Exception {
        if (src.isDirectory()) {
            // An existing folder is merged into, not replaced.
            if (!dest.isDirectory() && !dest.mkdirs()) {
                return false;
            }
            File[] children = src.listFiles();
            // A folder whose listing comes back null is copied as an empty folder.
            for (File child : children == null ? new File[0] : children) {
                if (__isStop() || !copy(child, new File(dest, child.getName()))) {
                    return false;
                }
            }
            return true;
        }
        // FileOutputStream truncates an existing dest, so same-named files in the target are
        // overwritten. I/O errors propagate to doInBackground, which marks the job failed.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // The source's timestamp is kept; the result of setLastModified is ignored.
        dest.setLastModified(src.lastModified());
        return true;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        dialog.setProgress((Integer) values[0]);
        dialog.setMessage((String) values[1]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finish(result);
    }

    @Override
    protected void onCancelled() {
        finish(Boolean.FALSE);
    }

    private void finish(Boolean result) {
        try {
            // The dismiss is guarded, so a failing dismiss is only logged and the callback still
            // runs.
            dialog.dismiss();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        callback.run(result);
    }
}
