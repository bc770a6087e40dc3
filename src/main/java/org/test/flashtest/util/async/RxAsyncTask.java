/*
 * Runs a Callable on a background thread and hands its result, or the error it threw, to the
 * listener on the main thread. A cancelled task reports nothing. An error thrown by onResult is
 * passed to onError.
 */
package org.test.flashtest.util.async;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class RxAsyncTask<T> {

    public interface OnResultListener<T> {
        void onResult(T result);

        void onError(Throwable th);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Callable<T> callable;
    private final OnResultListener<T> listener;
    private volatile boolean cancelled;

    public RxAsyncTask(Callable<T> callable, OnResultListener<T> listener) {
        this.callable = callable;
        this.listener = listener;
    }

    public void execute() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                T result = callable.call();
                deliver(() -> {
                    try {
                        listener.onResult(result);
                    } catch (Throwable th) {
                        listener.onError(th);
                    }
                });
            } catch (Throwable th) {
                deliver(() -> listener.onError(th));
            }
        });
    }

    private void deliver(Runnable r) {
        mainHandler.post(() -> {
            if (!cancelled && listener != null) {
                r.run();
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
