/*
 * An RxAsyncTask that shows a progress dialog with a message while its callable runs, and closes
 * it before the result or the error reaches the listener on the main thread.
 */
package org.test.flashtest.util.async;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.concurrent.Callable;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

/**
 * Wraps one RxAsyncTask; call execute once per instance, since each call shows a new dialog.
 */
public class AsyncTaskWithProgress<T> {

    /**
     * Adds nothing to RxAsyncTask's listener; it only names that type for callers of this class.
     */
    public interface OnResultListener<T> extends RxAsyncTask.OnResultListener<T> {
    }

    private final Activity activity;
    private final Callable<T> callable;
    private final OnResultListener<T> listener;
    private final String message;

    public AsyncTaskWithProgress(Activity activity, Callable<T> callable, OnResultListener<T> listener, String message) {
        this.activity = activity;
        this.callable = callable;
        this.listener = listener;
        this.message = message;
    }

    public void execute() {
        // No dialog is shown for a finishing activity, so dialog stays null and dismiss skips it.
        final ProgressDialog dialog = activity.isFinishing() ? null : ProgressDialogX.show(activity, "", message);
        new RxAsyncTask<T>(callable, new RxAsyncTask.OnResultListener<T>() {
            @Override
            public void onResult(T result) {
                // The dialog closes first; if onResult throws, RxAsyncTask routes the error to
                // onError below, where dismiss is a no-op.
                dismiss(dialog);
                listener.onResult(result);
            }

            @Override
            public void onError(Throwable th) {
                dismiss(dialog);
                listener.onError(th);
            }
        }).execute();
    }

    /**
     * isShowing makes repeated calls harmless, and the catch logs failures such as a dismiss after
     * the activity's window is gone.
     */
    private static void dismiss(ProgressDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
