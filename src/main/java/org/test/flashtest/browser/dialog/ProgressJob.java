package org.test.flashtest.browser.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import callback.ResultCallback;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

import java.util.concurrent.Callable;

/**
 * Work that runs on its own thread while a progress dialog shows; then, on the main thread, the
 * dialog goes away and the work's result (null when it threw) goes to done.
 */
public final class ProgressJob {
    private ProgressJob() {
    }

    /**
     * A bar dialog counting to max, shown, that only its job closes.
     */
    public static ProgressDialog showBar(Context context, String title, int max) {
        ProgressDialog dialog = ProgressDialogX.createProgressDialog(context);
        dialog.setTitle(title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(max);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void run(final ProgressDialog dialog, String name, final Callable<?> work, final ResultCallback done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                try {
                    result = work.call();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                finish(dialog, done, result);
            }
        }, name).start();
    }

    /**
     * From any thread: dismisses dialog and hands result to done, on the main thread.
     */
    public static void finish(final ProgressDialog dialog, final ResultCallback done, final Object result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                done.run(result);
            }
        });
    }

    /**
     * Posts a step of the work (a progress update) to the main thread.
     */
    public static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
