/*
 * Listener passed to the background task that clears the history list, logging any error the task
 * reports.
 */
package org.test.flashtest.viewer.comic

import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.async.RxAsyncTask

class ClearHistoryListener : RxAsyncTask.OnResultListener<Void> {

    override fun onResult(result: Void?) {
        // the history is empty now; nothing more to show
    }

    override fun onError(throwable: Throwable) {
        LogUtil.e(throwable)
    }
}
