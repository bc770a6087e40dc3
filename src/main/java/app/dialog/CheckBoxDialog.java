/*
 * Shows a confirmation dialog containing a message and one checkbox, then reports the user's
 * answer through a callback. The checkbox state is handed back by writing into the caller's
 * one-element boolean array, and the callback gets true only for the positive button.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import callback.ResultCallback;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.ThemeUtil;

public abstract class CheckBoxDialog {

    public static void showCheckBoxDialog(final Context context, String title, String msg, final String chkBoxTitle, final boolean[] chkBoxChecked, final boolean chkBoxCheckedWhenCreationDialog, final ResultCallback callback) {
        // If an Activity context is already destroyed, the method returns without showing a
        // dialog, so the callback never fires. A non-Activity context skips this check.
        if (context != null && context instanceof Activity) {
            if (ActivityUtil.isActivityDestroyed((Activity) context)) {
                return;
            }
        }
        AlertDialog.Builder dlgBuilder = new RoundCornerDialogBuilder(context).setTitle(title);

        LayoutInflater lif = LayoutInflater.from(context);
        View dialogView = lif.inflate(R.layout.dialog_checkbox, null);
        TextView messageTextView = dialogView.findViewById(R.id.dialogMessage);
        messageTextView.setText(msg);
        final AppCompatCheckBox dialogCheckBox = dialogView.findViewById(R.id.dialogCheckBox);
        dialogCheckBox.setText(chkBoxTitle);
        dialogCheckBox.setChecked(chkBoxCheckedWhenCreationDialog);
        dlgBuilder.setView(dialogView);

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox state is written into the caller's array before the callback runs,
                // so the callback can read chkBoxChecked[0]. This happens for both buttons.
                chkBoxChecked[0] = dialogCheckBox.isChecked();
                callback.run(which == DialogInterface.BUTTON_POSITIVE);
            }
        };

        dlgBuilder.setPositiveButton(R.string.ok, ocl);
        dlgBuilder.setNegativeButton(R.string.cancel, ocl);
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog with back or an outside tap counts as a refusal. In that
                // case chkBoxChecked is left untouched.
                callback.run(false);
            }
        });
        int dlgMessageIcon = DialogHelper.getIconResId(0);
        dlgBuilder.setIcon(ThemeUtil.isUsingLightTheme(context) ? DialogHelper.getIconResId(2) : dlgMessageIcon);
        dlgBuilder.create().show();
    }
}
