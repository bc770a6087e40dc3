/*
 * Plain dialog base with the app's rounded window background: the framework Dialog counterpart of
 * RoundCornerAppCompatDialog. Subclasses set their own content in onCreate.
 */
package org.test.flashtest.customview.roundcorner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerDialog extends Dialog {

    public RoundCornerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyRoundBackground(this);
    }

    /**
     * Gives the dialog's window the rounded background, except on API 26+ under the darker theme,
     * which keeps the theme's own background. Failures are logged and leave the window as it is.
     */
    static void applyRoundBackground(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= 26 && ThemeUtil.isUsingMoreDarkTheme(dialog.getContext())) {
            return;
        }
        try {
            Drawable d = UIControlUtil.getDialogDarkBackDrawable(dialog.getContext());
            if (d != null && dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(d);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
