/*
 * Takes the user's choice as a one-element Integer array and opens CmdProgressDialog2 for the
 * stored files and destination path. Value 1 uses the copy job title with CopyDoneTask, and value
 * 2 uses the move job title with MoveDoneTask. Each done task keeps this callback so that it can
 * read path and activity afterwards.
 */
package org.test.flashtest.browser;

import callback.ResultCallback;

import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;

class CopyMoveCallback extends ResultCallback {
    final FileBrowserActivity activity;
    final String path;
    final ArrayList files;

    CopyMoveCallback(FileBrowserActivity activity, String path, ArrayList files) {
        this.activity = activity;
        this.path = path;
        this.files = files;
    }

    @Override
    public void run(Object args) {
        Integer[] buttonMode = (Integer[]) args;
        onChoice(buttonMode);
    }

    public void onChoice(Integer[] mode) {
        // A null array, a length other than one, or a value other than 1 or 2 starts nothing.
        if (mode == null || mode.length != 1) {
            return;
        }
        if (1 == mode[0]) { // copy
            CmdProgressDialog2.show(
                    activity,
                    1,
                    activity.getString(R.string.copy_job),
                    this.path,
                    this.files,
                    new CopyDoneTask(this)
            );
        } else if (2 == mode[0]) { // move
            CmdProgressDialog2.show(
                    activity,
                    2,
                    activity.getString(R.string.move_job),
                    this.path,
                    this.files,
                    new MoveDoneTask(this)
            );
        }
    }
}
