package tooltip;

import android.app.Activity;

import app.ui.dialog.DialogHelper;
import callback.ResultCallback;

import java.io.File;

/**
 * A short explanation shown over the screen for the given folder; the callback gets true when it
 * is closed with OK.
 */
public class ToolTipHelper {
    public static void show(Activity activity, String text, File folder, Boolean option, ResultCallback callback) {
        DialogHelper.showMessage(activity, folder.getName(), text, callback);
    }
}
