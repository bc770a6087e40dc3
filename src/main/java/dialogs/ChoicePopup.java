package dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import listener.FileCaptureCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Asks how to copy or move: 1 pick the target folder on its own screen, 2 hold the files on the
 * copy bar and paste them in the folder opened later. The callback gets the choice, or null when
 * the question is cancelled.
 */
public class ChoicePopup {
    public void show(Activity activity, String title, final FileCaptureCallback callback) {
        String[] choices = {activity.getString(R.string.copy_choice_select_folder), activity.getString(R.string.copy_choice_clipboard)};
        new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(which + 1);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onResult(null);
                    }
                })
                .show();
    }
}
