/*
 * Writes to Android's logcat at debug, verbose, info, warning and error levels, under a given tag
 * or the fixed TAG. The overloads without a tag and the aliases debug and error forward to the
 * tagged forms, so every line goes through android.util.Log.
 */
package org.test.flashtest.util;

import android.util.Log;

/**
 * The app's log: tagged lines to logcat, and errors with their stack traces.
 */
public class LogUtil {
    private static final String TAG = "ZipperPlus";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void e(Throwable tr) {
        // The throwable's own toString serves as the message, and its stack trace follows.
        Log.e(TAG, String.valueOf(tr), tr);
    }

    public static void error(Throwable tr) {
        e(tr);
    }
}
