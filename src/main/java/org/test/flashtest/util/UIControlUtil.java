package org.test.flashtest.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Backgrounds and menus shared by the app's dialogs, popups and screens.
 */
public class UIControlUtil {
    private static final float CORNER_DP = 8f;

    /**
     * A rounded background in the theme's background colour (dark grey when the theme has none),
     * for dialog windows, popups and dialog-like screens.
     */
    public static Drawable getDialogDarkBackDrawable(Context context) {
        int color = 0xFF303030;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)
                && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = tv.data;
        }
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(ScreenUtil.convertDpToPixel(context, CORNER_DP));
        return d;
    }

    /**
     * A copy of a popup's default background with rounded corners; the default itself is left
     * unchanged.
     */
    public static Drawable getPopupBackgroundDrawable(Context context, Drawable background) {
        Drawable.ConstantState state = background.getConstantState();
        Drawable d = (state != null ? state.newDrawable(context.getResources()) : background).mutate();
        if (d instanceof GradientDrawable) {
            ((GradientDrawable) d).setCornerRadius(ScreenUtil.convertDpToPixel(context, CORNER_DP));
        }
        return d;
    }

    /**
     * Gives the view the theme's pressed-state background.
     */
    public static void viewBackGroundSelector(View view, Context context) {
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true)) {
            view.setBackgroundResource(tv.resourceId);
        }
    }

    /**
     * Opens the activity's options menu, as the overflow button of its action bar would.
     */
    public static void openOptionMenuOnAppCompatAct(AppCompatActivity activity) {
        activity.openOptionsMenu();
    }
}
