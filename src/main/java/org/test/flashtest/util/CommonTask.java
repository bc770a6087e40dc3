/*
 * Starts the task on AsyncTask's shared thread pool from API 11, else with execute(); a start
 * failure, such as starting twice, is logged, not thrown.
 */
package org.test.flashtest.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public abstract class CommonTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	public void startTask(Params... params) {
		try {
			if (Build.VERSION.SDK_INT >= 11) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			} else {
				execute(params);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
