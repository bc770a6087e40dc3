package org.test.flashtest.browser.dialog;

import android.app.Activity;

import app.ui.dialog.DialogHelper;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;

import java.io.File;

/**
 * ALZ and EGG archives: no served library reads them (see decorder.scapDec.UnEgg), so the preview
 * says the format is not supported and the callback gets false.
 */
public class AlzPreviewDialog {
    public static void show(Activity activity, String title, File file, ResultCallback callback) {
        DialogHelper.showMessage(activity, title, activity.getString(R.string.msg_not_support_format));
        callback.run(false);
    }
}
