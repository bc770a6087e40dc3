/*
 * Runs on the UI thread after splitting to move the list back to the saved row and pixel offset.
 * It shows a notice and schedules the same move again 100 ms later.
 */
package org.test.flashtest.viewer.text.LongText;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.ActivityUtil;

class RestorePositionRunnable implements Runnable {

    final TextSplitTask splitTask;
    final int[] position;

    RestorePositionRunnable(TextSplitTask splitTask, int[] position) {
        this.splitTask = splitTask;
        this.position = position;
    }

    public void run() {
        // Nothing is done once the activity has been destroyed.
        if (ActivityUtil.isActivityDestroyed(splitTask.loader.actText)) {
            return;
        }
        splitTask.loader.actText.listView.setSelectionFromTop(position[0], position[1]);
        ActText actText = splitTask.loader.actText;
        actText.showMessage(actText.getString(R.string.move_lastpos_automatically_when_open), false);
        splitTask.loader.actText.listView.postDelayed(new RestorePositionDelayedRunnable(this), 100);
    }
}
