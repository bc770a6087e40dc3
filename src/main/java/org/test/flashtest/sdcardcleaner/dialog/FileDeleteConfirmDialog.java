/*
 * Asks the user to confirm the deletion of the listed files: a title, a message, the names one a
 * line and a total line. The confirm button runs the caller's Runnable; cancelling runs nothing.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Activity;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

public class FileDeleteConfirmDialog {
    private final Activity activity;
    private String title = "";
    private String message = "";
    private String fileList = "";
    private String totalText = "";
    private Runnable onConfirm;

    public FileDeleteConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setMessageText(String message) {
        this.message = message;
    }

    public void setFileList(String fileList) {
        this.fileList = fileList;
    }

    public void setTotalText(String totalText) {
        this.totalText = totalText;
    }

    public void setOnConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
    }

    public void show() {
        new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message + "\n\n" + fileList.trim() + "\n\n" + totalText)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (onConfirm != null) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
