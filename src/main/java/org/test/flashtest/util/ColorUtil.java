/*
 * Colours taken from the current theme.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

public class ColorUtil {
    /**
     * Opaque fallback colour (alpha byte 0xFF), returned when neither accent attribute gives a
     * colour.
     */
    private static final int DEFAULT_ACCENT = 0xFF2196F3;

    /**
     * The theme's accent colour (AppCompat colorAccent, else android:colorAccent).
     */
    public static int getAccentColor(Context context) {
        TypedValue tv = new TypedValue();
        // The AppCompat attribute is tried first, and the platform attribute only when it does not
        // resolve; resolveRefs true follows attribute references to the final value.
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, tv, true)
                || context.getTheme().resolveAttribute(android.R.attr.colorAccent, tv, true)) {
            // A direct colour value arrives in tv.data; anything else, such as a colour resource,
            // is reached through resourceId and loaded with getColor.
            if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return tv.data;
            }
            if (tv.resourceId != 0) {
                return context.getResources().getColor(tv.resourceId, context.getTheme());
            }
        }
        return DEFAULT_ACCENT;
    }

    /**
     * The colour with its alpha replaced (0 transparent .. 255 opaque).
     */
    public static int applyAlphaColor(int color, int alpha) {
        // Only the top byte changes: 0xFF2196F3 with alpha 128 gives 0x802196F3.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
