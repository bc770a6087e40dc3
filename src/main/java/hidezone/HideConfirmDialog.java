package hidezone;

import android.app.Activity;

import app.ui.dialog.DialogHelper;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;

/**
 * Asks whether the listed files go into the hidden cabinet; the callback gets true for OK and
 * false otherwise.
 */
public class HideConfirmDialog {
    public void show(Activity activity, String fileList, ResultCallback callback) {
        DialogHelper.showConfirm(activity, activity.getString(R.string.to_hidden_cabinet), fileList, callback);
    }
}
