/*
 * An AsyncTask that can be stopped: stopTask() sets mUserCancelled and cancels the task, and the
 * work checks __isStop() to end early. startTask runs it on AsyncTask's shared thread pool.
 */
package org.test.flashtest.util;

import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CommonTask3<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected final AtomicBoolean mUserCancelled = new AtomicBoolean(false);

    @SuppressWarnings("unchecked")
    public void startTask(Params... params) {
        try {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void stopTask() {
        mUserCancelled.set(true);
        cancel(false);
    }

    protected boolean __isStop() {
        return mUserCancelled.get() || isCancelled();
    }
}
