/*
 * A background job behind a progress dialog: the dialog opens before doInBackground and closes in
 * onPostExecute or when the job is stopped. A cancelable dialog stops the job when the user
 * cancels it.
 */
package org.test.flashtest.util;

import android.app.ProgressDialog;
import android.content.Context;

import org.dalvero.zipperplus7.R;

public abstract class ProgressDialogTask extends CommonTask3<Void, Void, Void> {
    private final Context context;
    private final boolean cancelable;
    private ProgressDialog dialog;

    public ProgressDialogTask(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialogX.createProgressDialog(context);
        dialog.setMessage(context.getString(R.string.msg_wait_a_moment));
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(d -> stopTask());
        try {
            dialog.show();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        dismiss();
    }

    @Override
    public void stopTask() {
        super.stopTask();
        dismiss();
    }

    private void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
