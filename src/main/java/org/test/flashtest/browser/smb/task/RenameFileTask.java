/*
 * Renames one SMB file to a new name in its parent folder on a background task behind a spinner
 * dialog, reporting TRUE or FALSE to the callback. The new remote path is item.parentPath, a
 * separator and newName, opened with AccountManager's credentials. Any exception from the rename
 * is logged and its message shown in a toast. The Cancel button only sets canceled and dismisses
 * the dialog; it does not interrupt a rename that has already started.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import jcifs.smb.SmbFile;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import smbfile.AccountManager;
import smbfile.SmbFileItem;

public class RenameFileTask extends CommonTask<Void, Long, Boolean> {
    private final String TAG = "RenameFileTask";

    private final ProgressDialog progressDialog;
    private Activity activity;

    private SmbFileItem item;
    private String newName;
    private boolean canceled;
    private long total;
    private ResultCallback callback;
    private String errorMessage;

    public RenameFileTask(Activity ctx, SmbFileItem item, String newName, ResultCallback callback) {
        this.activity = ctx;
        this.item = item;
        this.newName = newName;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(ctx);
        progressDialog.setMessage(ctx.getString(R.string.popup_menitem_rename));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel3();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sets the cancel text first; the guard makes cancel() and dismiss run only once.
     */
    private void cancel3() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }
    }

    /**
     * rv becomes true once renameTo returns without throwing. The fallback message at the end is
     * set on success too, but onPostExecute shows it only when the result is false.
     */
    private boolean rename(SmbFileItem item, String newName) {
        boolean rv = false;
        try {
            SmbFile newFile = new SmbFile(item.parentPath + File.separator + newName, AccountManager.getInstance().getAuth());
            item.smbFile.renameTo(newFile);
            rv = true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_rename);
        }
        return rv;
    }

    private void showToast(String s) {
        ToastUtil.show(activity, s, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (canceled) {
                return false;
            }
            // With a total of 1, progress goes from 0 of 1 to 1 of 1, which onProgressUpdate turns
            // into 0 and then 100 (1 × 100 / 1 + 0.5 rounds down to 100).
            total = 1;
            publishProgress(0l, total);
            boolean done = rename(item, newName);
            if (!done) {
                return false;
            }
            publishProgress(total, total);
            // A cancel that arrives during renameTo still yields false, even though the remote
            // rename may already have taken effect.
            if (canceled) {
                return false;
            }
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (callback != null) {
                callback.run(Boolean.TRUE);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            callback.run(Boolean.FALSE);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (total > 0) {
            int progress = (int) (values[0] * 100.0 / values[1] + 0.5);
            progressDialog.setProgress(progress);
        }
    }

}
