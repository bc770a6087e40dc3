/*
 * Device helpers: free RAM in megabytes, a hint to collect garbage, and a short vibration for long
 * presses.
 */
package org.test.flashtest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class DeviceUtil {
    /**
     * Vibration length in milliseconds, used by both the API 26+ path and the older one.
     */
    private static final long LONG_PRESS_VIBRATE_MS = 40;

    /**
     * Available RAM in megabytes, or 0 when it cannot be read.
     */
    public static int readAailableRam(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // availMem is in bytes, and the division truncates: 1,610,612,736 bytes gives 1536,
            // and anything under 1 MB gives 0.
            return (int) (info.availMem / (1024 * 1024));
        } catch (Exception e) {
            // A null service throws here too and also ends in 0.
            LogUtil.e(e);
            return 0;
        }
    }

    public static void SystemGc() {
        // This is only a request; the runtime may ignore it.
        System.gc();
    }

    public static void longPressVibrate(Context context) {
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Devices without a vibrator return before any vibrate call.
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            // VibrationEffect exists from API 26; older versions use the plain millisecond
            // overload.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(LONG_PRESS_VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(LONG_PRESS_VIBRATE_MS);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
