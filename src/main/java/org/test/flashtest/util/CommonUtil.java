package org.test.flashtest.util;

import android.app.Activity;
import android.os.Process;

/**
 * Ends the app's process when the user leaves it from the start page.
 */
public class CommonUtil {
    /** Closes the activity's task and kills this process; false when that failed. */
    public static boolean systemExit(Activity activity) {
        try {
            activity.finishAffinity();
            Process.killProcess(Process.myPid());
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }
}
