/*
 * A click listener that passes a click on only when the previous one on it was at least
 * MIN_INTERVAL_MS earlier, so a double tap does not run the action twice.
 */
package org.test.flashtest.util.view;

import android.os.SystemClock;
import android.view.View;

public class SafeClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL_MS = 600;

    public interface OnSafeClick {
        void onSafeClick(View v);
    }

    private final OnSafeClick onSafeClick;
    private long lastClickTime;

    public SafeClickListener(OnSafeClick onSafeClick) {
        this.onSafeClick = onSafeClick;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onSafeClick.onSafeClick(v);
    }
}
