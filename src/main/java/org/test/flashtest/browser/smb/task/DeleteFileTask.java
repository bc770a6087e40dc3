/*
 * Deletes a list of SmbFileItem entries in order, calling delete() on each item's smbFile, behind a
 * horizontal progress dialog that only its Cancel button can close. Progress is published as a
 * done-count and a total and shown as a rounded percentage. onPostExecute dismisses the dialog,
 * shows errorMsg as a toast on a false result and reports through onDone. The list passed in is
 * emptied when the work ends, whatever the outcome.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import smbfile.SmbFileItem;

public class DeleteFileTask extends CommonTask<Void, Long, Boolean> {
    private final String TAG = "DeleteFileTask";
    private Activity activity;
    private ArrayList files;
    private String errorMsg;
    private long total;
    private boolean cancelled;
    private final ProgressDialog progressDialog;
    private ResultCallback onDone;

    public DeleteFileTask(Activity act, ArrayList files, ResultCallback onDone) {
        this.activity = act;
        this.files = files;
        this.onDone = onDone;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.delete_job));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Only the first press cancels and dismisses. The loop checks cancelled on each pass, so it
     * stops before the next item.
     */
    private void cancelTask() {
        errorMsg = activity.getString(R.string.canceled2);
        if (!cancelled) {
            this.cancelled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean deleteItem(SmbFileItem item) {
        boolean isSuccess = false;
        try {
            item.smbFile.delete();
            isSuccess = true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMsg = e.getMessage();
        }
        // Fills in a generic failure text when the call gave none, even after a success. The text
        // is shown only if the task ends with false.
        if (!cancelled && TextUtils.isEmpty(errorMsg)) {
            errorMsg = activity.getString(R.string.msg_failed_to_delete);
        }

        return isSuccess;
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMsg = "";
            if (this.cancelled) {
                return false;
            }

            total = files.size();
            publishProgress(0L, total);
            // i is a long to match total and is cast back to int for get, which always fits
            // because total came from size().
            for (long i = 0; i < total && !this.cancelled; i++) {
                SmbFileItem item = (SmbFileItem) files.get((int) i);
                // stop at the first item that could not be deleted
                if (!deleteItem(item)) {
                    return false;
                }
                publishProgress(i + 1, total);
            }
            // Sets the bar to full even when the loop ended early.
            publishProgress(total, total);

            if (cancelled) {
                return false;
            }

            return true;
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LogUtil.e(e);
        } finally {
            // Runs on every exit, including the early returns, so the caller's list is empty
            // afterwards.
            files.clear();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (onDone != null) {
                onDone.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMsg))
                showToast(errorMsg);
            onDone.run(false);
        }
    }

    @Override
    protected void onProgressUpdate(Long... data) {
        if (total > 0) {
            // For example, 2 of 3 gives 66.67+0.5 = 67.17, which is cast to 67. A total of 0 skips
            // the update.
            int val = (int) ((double) data[0].longValue() * 100.0 / (double) data[1].longValue() + 0.5);
            progressDialog.setProgress(val);
        }
    }

}
