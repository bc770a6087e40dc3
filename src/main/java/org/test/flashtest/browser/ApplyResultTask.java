/*
 * Applies firstPath and secondPath through the image data helper on an executor thread. Only when
 * applyChange returns true does it update activity.imageCount and post RefreshRunnable to the UI
 * thread. If getCount throws, the error is logged and the refresh is still posted.
 */
package org.test.flashtest.browser;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;

class ApplyResultTask implements Runnable {

    final ActionResultCallback action;

    ApplyResultTask(ActionResultCallback action) {
        this.action = action;
    }

    @Override
    public void run() {
        if (ImageViewerApp.getInstance().getImageDataHelper().applyChange(action.firstPath, action.secondPath)) {
            try {
                action.activity.imageCount = ImageViewerApp.getInstance().getImageDataHelper().getCount();
            } catch (Exception e) {
                LogUtil.e(e);
            }
            action.activity.runOnUiThread(new RefreshRunnable(this));
        }
    }
}
