package org.test.flashtest.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Density conversions and screen size.
 */
public class ScreenUtil {

    /**
     * Uses the system display metrics, for callers without a Context.
     */
    public static float convertDpToPixel(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static float convertDpToPixel(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
