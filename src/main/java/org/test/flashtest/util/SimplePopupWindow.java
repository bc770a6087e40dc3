/*
 * Builds a padded, centred, white-text TextView with the icon on top, wraps it in a wrap-content
 * PopupWindow on a dark translucent panel, shows it centred and returns it so the caller can
 * dismiss it.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A notice in a popup over the middle of the activity's window: the icon above the text. With
 * closeOnTouch a tap on it, or outside it, closes it.
 */
public class SimplePopupWindow {
    public static PopupWindow showPopupWindow(Activity activity, String text, int iconRes, boolean closeOnTouch) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
        // 16dp is converted to pixels for the screen's density.
        int pad = (int) ScreenUtil.convertDpToPixel(activity, 16);
        view.setPadding(pad, pad, pad, pad);
        // The fourth argument is the focusable flag, so only a closable popup takes focus and
        // receives touches and the back key.
        final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, closeOnTouch);
        popup.setBackgroundDrawable(new ColorDrawable(0xE0303030));
        popup.setOutsideTouchable(closeOnTouch);
        if (closeOnTouch) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
        }
        // The decor view only supplies the window token, so the activity's window must already be
        // attached.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return popup;
    }
}
