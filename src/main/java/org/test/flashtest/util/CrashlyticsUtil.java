/*
 * Error reports. The crash-report service these went to is not part of this build, so each
 * message is written to the app's error log.
 */
package org.test.flashtest.util;

public class CrashlyticsUtil {
    private static final String TAG = "CrashlyticsUtil";

    public static void sendErrorMsg(String msg) {
        LogUtil.e(TAG, msg);
    }
}
