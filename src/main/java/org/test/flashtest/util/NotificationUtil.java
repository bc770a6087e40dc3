/*
 * Background jobs report through notifications. When the user has turned them off for this app,
 * the app's notification settings are opened instead of the job.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import org.dalvero.zipperplus7.R;

public class NotificationUtil {

    /**
     * Returns false when notifications are on. Otherwise it tells the user, opens the settings
     * screen where they can be turned on, and returns true: the caller then does not start its job.
     */
    public static boolean checkAndRedirectIfNotificationsDisabled(Activity activity) {
        if (activity == null || NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return false;
        }
        Toast.makeText(activity, R.string.msg_turn_on_notifications, Toast.LENGTH_LONG).show();
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= 26) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return true;
    }
}
