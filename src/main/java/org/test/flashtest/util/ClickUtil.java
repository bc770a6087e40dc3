package org.test.flashtest.util;

import android.os.SystemClock;
import android.view.View;

import org.dalvero.zipperplus7.R;

/**
 * Lets a click on a view through only when the same view took no click in the last half second,
 * so a double tap opens a screen once.
 */
public class ClickUtil {
    private static final long MIN_INTERVAL_MS = 500;

    public static void processClick(View view, View.OnClickListener action) {
        long now = SystemClock.elapsedRealtime();
        Object last = view.getTag(R.id.click_time);
        if (last instanceof Long && now - (Long) last < MIN_INTERVAL_MS) {
            return;
        }
        view.setTag(R.id.click_time, now);
        action.onClick(view);
    }
}
