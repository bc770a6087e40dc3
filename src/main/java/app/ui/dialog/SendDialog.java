/*
 * Asks whether to share the given files and, on OK, hands them to another app through
 * ACTION_SEND (one file) or ACTION_SEND_MULTIPLE. With sendAll every app that takes any file is
 * offered; otherwise the apps for the files' common type.
 */
package app.ui.dialog;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import callback.ResultCallback;

import org.test.flashtest.util.Util;

public class SendDialog {
    private final Activity activity;
    private final ArrayList<File> files;
    private final boolean sendAll;

    public SendDialog(Activity activity, ArrayList<File> files, boolean sendAll) {
        this.activity = activity;
        this.files = files;
        this.sendAll = sendAll;
    }

    public void show(String title, String message) {
        DialogHelper.showConfirm(activity, title, message, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean ok) {
                if (ok && !activity.isFinishing()) {
                    Util.sendFileToOtherApp(activity, files, sendAll ? "*/*" : "");
                }
            }
        });
    }
}
