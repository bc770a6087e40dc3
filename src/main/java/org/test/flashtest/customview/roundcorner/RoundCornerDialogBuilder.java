/*
 * AlertDialog builder whose dialogs get the app's rounded window background.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.AlertDialog;
import android.content.Context;

public class RoundCornerDialogBuilder extends AlertDialog.Builder {

    public RoundCornerDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        RoundCornerDialog.applyRoundBackground(dialog);
        return dialog;
    }
}
