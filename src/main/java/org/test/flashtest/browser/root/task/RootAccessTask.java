/*
 * Asks RootChecker for root access in the background and reports the outcome to a ResultCallback.
 * doInBackground returns false on cancellation, denial or an exception, keeping an error message.
 * onPostExecute dismisses the progress dialog, toasts that message on failure and passes TRUE or
 * FALSE to the callback, so activity and progressDialog must be non-null by then.
 */
package org.test.flashtest.browser.root.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import rootshell.RootChecker;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

public class RootAccessTask extends CommonTask<Void, Long, Boolean> {
    private Activity activity;
    private ResultCallback callback;
    private String errorMessage;
    private boolean cancelled;
    private ProgressDialog progressDialog;

    /**
     * Shows the progress dialog at once; the callback gets TRUE or FALSE when the check ends.
     */
    public RootAccessTask(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.msg_wait_a_moment), true);
    }

    private boolean requestRootAccess(boolean full) {
        boolean ret = RootChecker.hasRootAccess(true);
        return ret;
    }

    private boolean checkRootAccess() {
        boolean ret = false;
        try {
            ret = requestRootAccess(true);
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        }
        // Fills in the access-denied text whenever no exception message was captured, even after
        // success; onPostExecute shows it only on failure.
        if (!cancelled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.access_denied);
        }
        return ret;
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }



    @Override
    protected Boolean doInBackground(Void... arg0) {
        try {
            // Cleared first so the emptiness test in checkRootAccess sees only errors from this
            // run.
            errorMessage = "";

            if (cancelled) return false;
            boolean gainRoot = checkRootAccess();
            if (!gainRoot) {
                return false;
            }
            // Checked again because the root request can block, letting a cancel during it still
            // yield false.
            if (cancelled) return false;

            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        if (result) {
            if(callback != null) {
                callback.run(Boolean.TRUE);
            }
        } else {
            if(!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            if(callback != null) {
                callback.run(Boolean.FALSE);
            }
        }
    }
}
