/*
 * Receives an Integer action as a FileCaptureCallback result and dispatches work to the shared
 * ImageViewerApp executor: -1 runs ApplyResultTask and -2 runs FallbackActionRunnable. Null or any
 * other value does nothing. Both tasks read the two paths and the activity through the
 * package-visible fields.
 */
package org.test.flashtest.browser;

import org.test.flashtest.ImageViewerApp;

import listener.FileCaptureCallback;

class ActionResultCallback implements FileCaptureCallback {

    final FileBrowserActivity activity;
    final String firstPath;
    final String secondPath;

    ActionResultCallback(FileBrowserActivity activity, String firstPath, String secondPath) {
        this.activity = activity;
        this.firstPath = firstPath;
        this.secondPath = secondPath;
    }

    @Override
    public void onResult(Object result) {
        handleAction((Integer) result);
    }

    public void handleAction(Integer action) {
        if (action == null) {
            return;
        }
        if (action == -1) {
            ImageViewerApp.getExecutor().execute(new ApplyResultTask(this));
        } else if (action == -2) {
            ImageViewerApp.getExecutor().execute(new FallbackActionRunnable(this));
        }
    }
}
