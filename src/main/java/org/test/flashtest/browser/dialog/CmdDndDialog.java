/*
 * Builds and shows one round-corner dialog whose message is the destination path, a blank line and
 * the file list; its copy, move and cancel buttons each report their choice to the same callback
 * from their click listeners.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Asks what a drag and drop onto a folder does: the callback gets {1} to copy, {2} to move, or
 * null when the question is cancelled.
 */
public class CmdDndDialog {
    /**
     * The answer never comes back from this call; it reaches callback later, from whichever button
     * is tapped.
     */
    public static void show(Activity activity, String title, String fileList, String destPath, final ResultCallback callback) {
        new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setMessage(destPath + "\n\n" + fileList)
                .setPositiveButton(R.string.popup_menitem_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.run(new Integer[]{1});
                    }
                })
                .setNeutralButton(R.string.popup_menitem_move, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.run(new Integer[]{2});
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel passes null rather than an array, so the callback must test for
                        // null before it reads element 0.
                        callback.run(null);
                    }
                })
                .show();
    }
}
