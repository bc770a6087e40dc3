/*
 * Second pass of the position restore. 100 ms after the first pass it applies the same row and
 * offset again, read from the runnable that posted it, unless the activity has been destroyed by
 * then.
 */
package org.test.flashtest.viewer.text.LongText;

import org.test.flashtest.util.ActivityUtil;

class RestorePositionDelayedRunnable implements Runnable {

    final RestorePositionRunnable restorePositionRunnable;

    RestorePositionDelayedRunnable(RestorePositionRunnable restorePositionRunnable) {
        this.restorePositionRunnable = restorePositionRunnable;
    }

    public void run() {
        if (ActivityUtil.isActivityDestroyed(restorePositionRunnable.splitTask.loader.actText)) {
            return;
        }
        restorePositionRunnable.splitTask.loader.actText.listView.setSelectionFromTop(restorePositionRunnable.position[0], restorePositionRunnable.position[1]);
    }

}
