/*
 * Creates one folder on an SMB share behind a modal spinner dialog that only its Cancel button can
 * close. The constructor shows the dialog at once. doInBackground calls mkdir() on the SmbFile when
 * overwrite is set and createNewFile() otherwise. onPostExecute dismisses the dialog, shows errorMsg as a
 * toast on failure and reports true or false through onDone.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import jcifs.smb.SmbFile;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

public class CreateFolderTask extends CommonTask<Void, Long, Boolean> {
    private final String TAG = "CreateFolderTask";
    private Activity activity;
    private String errorMsg;
    private long progressMax;
    private boolean cancelled;
    private SmbFile smbFile;
    private boolean overwrite;
    private final ProgressDialog progressDialog;
    private ResultCallback onDone;

    public CreateFolderTask(Activity act, SmbFile f, boolean overwrite, ResultCallback onDone) {
        this.activity = act;
        this.smbFile = f;
        this.overwrite = overwrite;
        this.onDone = onDone;

        progressDialog = ProgressDialogX.createProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.menu_item_createfolder));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
     * errorMsg is set on every press, but the cancel and dismiss run only once. doInBackground
     * sees the flag again after the SMB call returns.
     */
    private void cancelTask() {
        errorMsg = activity.getString(R.string.canceled2);
        if (!cancelled) {
            this.cancelled = true;
            this.cancel(false);
            progressDialog.dismiss();
        }
    }

    private boolean createDirs(SmbFile smbf) {
        boolean isSuccess = false;
        try {
            smbf.createNewFile();

            isSuccess = true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMsg = e.getMessage();
        }
        // This also runs after a success, filling errorMsg with the folder message. onPostExecute
        // shows errorMsg only when the result is false, so the text never appears then.
        if (!cancelled && TextUtils.isEmpty(errorMsg)) {
            errorMsg = String.format(activity.getString(R.string.error_create_folder), smbf.getPath());
        }

        return isSuccess;
    }

    private boolean createDir(SmbFile smbf) {
        boolean isSuccess = false;
        try {
            smbf.mkdir();

            isSuccess = true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMsg = e.getMessage();
        }
        if (!cancelled && TextUtils.isEmpty(errorMsg)) {
            errorMsg = String.format(activity.getString(R.string.error_create_folder), smbf.getPath());
        }
        return isSuccess;
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Cleared here, so a cancel that arrived before this line makes the task return false
            // with an empty message and no toast.
            errorMsg = "";
            if (this.cancelled) {
                return false;
            }

            // A single step: progress goes from 0 of 1 to 1 of 1.
            progressMax = 1;
            publishProgress(0L, progressMax);

            if (overwrite) {
                if (!createDir(smbFile)) {
                    return false;
                }
            } else {
                if (!createDirs(smbFile)) {
                    return false;
                }
            }
            publishProgress(progressMax, progressMax);

            // A cancel during the SMB call still ends in false, even though the folder may already
            // have been made.
            if (cancelled) {
                return false;
            }

            return true;
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LogUtil.e(e);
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
        if (progressMax > 0) {
            // Rounded percentage: 1 of 1 gives 100*1/1+0.5 = 100.5, which is cast to 100.
            int val = (int) ((double) data[0].longValue() * 100.0 / (double) data[1].longValue() + 0.5);
            progressDialog.setProgress(val);
        }
    }

}
