/*
 * Handles a permission outcome that arrives in run as a Boolean. When the extra
 * STARTED_LOLLIPOP_GRANT_ACT is true and the outcome is null, it only sets
 * activity.activityResultFlag. Any other combination hides the action container, clears the
 * selected files and reloads the listing.
 */
package org.test.flashtest.browser;

import android.view.View;

import callback.ResultCallback;

class PermissionResultCallback extends ResultCallback {

    private final FileBrowserActivity activity;

    PermissionResultCallback(FileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run(Object args) {
        Boolean granted = (Boolean) args;
        handleResult(granted);
    }

    public void handleResult(Boolean granted) {
        Boolean grantPermission = (Boolean) getExtra("STARTED_LOLLIPOP_GRANT_ACT");
        if (grantPermission != null && grantPermission && granted == null) {
            activity.activityResultFlag.set(true);
        } else {
            activity.actionContainer.setVisibility(View.GONE);
            activity.selectedFiles.clear();
            activity.onMediaUnmounted();
        }
    }
}
