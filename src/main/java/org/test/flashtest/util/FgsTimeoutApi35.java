package org.test.flashtest.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.serviceback.FgsTimeoutNoticeActivity;

/**
 * Android 15 stops a data-sync foreground service after its time limit (Service.onTimeout). An
 * activity can't be started from the background then, so the user gets a notification that
 * opens FgsTimeoutNoticeActivity.
 */
public class FgsTimeoutApi35 {
    private static final int NOTIFICATION_ID = 204;

    public static void notifyTimeout(Context context) {
        Intent intent = new Intent(context, FgsTimeoutNoticeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "7zipper_channel_id")
                .setSmallIcon(R.drawable.zipper_icon)
                .setContentTitle(context.getString(com.dalvero.myedit.R.string.app_name))
                .setContentText(context.getString(R.string.msg_fgs_timeout_work_stopped))
                .setContentIntent(pi)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
