package org.test.flashtest.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Tells which of the app's themes a screen runs in. Activities set the chosen theme (black, dark
 * or light) before their views are made, so the answer is read from the context's theme.
 */
public class ThemeUtil {

    /**
     * True for the light themes (AppCompat's isLightTheme attribute).
     */
    public static boolean isUsingLightTheme(Context context) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(androidx.appcompat.R.attr.isLightTheme, tv, true)
                && tv.data != 0;
    }

    /**
     * True for the black theme: a dark theme whose background is darker than the standard dark
     * grey (#303030).
     */
    public static boolean isUsingMoreDarkTheme(Context context) {
        if (isUsingLightTheme(context)) {
            return false;
        }
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)
                || tv.type < TypedValue.TYPE_FIRST_COLOR_INT || tv.type > TypedValue.TYPE_LAST_COLOR_INT) {
            return false;
        }
        int c = tv.data;
        return Color.red(c) < 0x30 && Color.green(c) < 0x30 && Color.blue(c) < 0x30;
    }
}
