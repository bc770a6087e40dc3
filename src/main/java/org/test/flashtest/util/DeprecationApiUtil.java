/*
 * Stands in for Notification.setLatestEventInfo, which API 23 removed: the notification gets the
 * title, the text and the intent fired when it is tapped.
 */
package org.test.flashtest.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class DeprecationApiUtil {

    public static void setLatestEventInfo(Notification notification, Context context, CharSequence title, CharSequence text, PendingIntent contentIntent) {
        if (notification == null) {
            return;
        }
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        notification.contentIntent = contentIntent;
    }
}
