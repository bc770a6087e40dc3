package org.test.flashtest.util;

import android.app.Activity;

/**
 * Whether an activity can still show dialogs and take results.
 */
public class ActivityUtil {

    /**
     * True when the activity is missing, finishing or destroyed.
     */
    public static boolean isActivityDestroyed(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isAlive(Activity activity) {
        return !isActivityDestroyed(activity);
    }
}
