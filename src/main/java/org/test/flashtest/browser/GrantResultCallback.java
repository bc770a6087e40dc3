/*
 * Reacts to a grant outcome passed to run as a Boolean. A null outcome while the
 * STARTED_LOLLIPOP_GRANT_ACT extra is true only raises activity.activityResultFlag. In every other
 * case the action container is hidden, the selection is emptied and onMediaUnmounted reloads the
 * list.
 */
package org.test.flashtest.browser;

import android.view.View;

import callback.ResultCallback;

class GrantResultCallback extends ResultCallback {

    private final FileBrowserActivity activity;

    GrantResultCallback(FileBrowserActivity activity) {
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
