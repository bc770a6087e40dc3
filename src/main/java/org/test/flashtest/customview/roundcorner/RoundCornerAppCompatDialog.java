/*
 * AppCompat dialog that restyles its window background and can size its width to the screen.
 * onCreate swaps in a background drawable from UIControlUtil, except on API 26 or newer while the
 * darker theme is active. applyDialogWidth reads the usable window width, caps it and writes it
 * into the window's layout params. The shown flag tracks the span between onStart and onStop for
 * subclasses.
 */
package org.test.flashtest.customview.roundcorner;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.appcompat.app.AppCompatDialog;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.UIControlUtil;

public class RoundCornerAppCompatDialog extends AppCompatDialog {
    /**
     * True from onStart until onStop.
     */
    protected boolean shown = false;

    public RoundCornerAppCompatDialog(Context context) {
        super(context);
    }

    public RoundCornerAppCompatDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Width becomes the smaller of the usable width minus 10dp and 350dp. At density 3 on a 1080px
     * window with no side insets, 350dp is 1050px and 1080 − 30 is 1050, so lp.width is 1050.
     * Failures are logged and leave the width unchanged.
     */
    protected void applyDialogWidth() {
        try {
            Context ctx = getContext();
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Window window = getWindow();
            if (wm != null && window != null) {
                int screenWidth = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
                    int winWidth = windowMetrics.getBounds().width();
                    WindowInsets winInsets = windowMetrics.getWindowInsets();
                    // Side system bar insets are subtracted even while the bars are hidden,
                    // because they are read ignoring visibility.
                    Insets insets = winInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    winWidth -= insets.left;
                    winWidth -= insets.right;
                    screenWidth = winWidth;
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    Display display = wm.getDefaultDisplay();
                    if (display != null) {
                        display.getMetrics(dm);
                    } else {
                        // Without a display there is no width to go on, so the window keeps its
                        // current size.
                        return;
                    }
                    screenWidth = dm.widthPixels;
                }
                int maxWidth = (int) ScreenUtil.convertDpToPixel(ctx, 350);
                screenWidth = Math.min(screenWidth - (int) ScreenUtil.convertDpToPixel(ctx, 10), maxWidth);
                // A nonpositive result is never applied.
                if (screenWidth > 0) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = screenWidth;
                    window.setAttributes(lp);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean moreDarkTheme = ThemeUtil.isUsingMoreDarkTheme(getContext());
        // On API 26+ the darker theme keeps the theme's own background.
        if (Build.VERSION.SDK_INT >= 26 && moreDarkTheme) {
            return;
        }
        try {
            // Only a non-null drawable replaces the background. Errors are logged so that dialog
            // creation carries on.
            Drawable d = UIControlUtil.getDialogDarkBackDrawable(getContext());
            if (d != null) {
                getWindow().setBackgroundDrawable(d);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        shown = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        shown = false;
    }

}
