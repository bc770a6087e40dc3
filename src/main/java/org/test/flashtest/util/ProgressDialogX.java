package org.test.flashtest.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Creates the app's progress dialogs; callers set style, message and maximum themselves.
 */
public class ProgressDialogX {

    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * Shown at once, determinate and not cancelable, like ProgressDialog.show.
     */
    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false, false);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
                                      boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = createProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }
}
