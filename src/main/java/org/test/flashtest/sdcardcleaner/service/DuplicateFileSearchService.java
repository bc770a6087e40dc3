/*
 * Keeps a duplicate-file search visible while its screen is in the background: a foreground
 * service whose notification shows the screen's title and the latest search message, and whose tap
 * brings the screen back. The screen starts it on pause and stops it on resume or when the search
 * ends. When the system ends it at the foreground time limit (API 35), isStoppedBySystem turns
 * true until resetStopFlag, and the screen then stops its search.
 */
package org.test.flashtest.sdcardcleaner.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import org.dalvero.zipperplus7.R;
import org.jalvovia.ui.MyService;
import org.test.flashtest.sdcardcleaner.FindDuplicateFileActivity;
import org.test.flashtest.util.LogUtil;

public class DuplicateFileSearchService extends MyService {
    private static final String EXTRA_TITLE = "extra_title";

    private static volatile boolean stoppedBySystem;
    /**
     * The running service, set between onCreate and onDestroy; updateNotification goes through it.
     */
    private static DuplicateFileSearchService instance;

    private String title = "";
    private String message = "";

    public static void resetStopFlag() {
        stoppedBySystem = false;
    }

    public static boolean isStoppedBySystem() {
        return stoppedBySystem;
    }

    public static void startForegroundSearch(Context context, String title) {
        Intent intent = new Intent(context, DuplicateFileSearchService.class);
        intent.putExtra(EXTRA_TITLE, title);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public static void stopForegroundSearch(Context context) {
        context.stopService(new Intent(context, DuplicateFileSearchService.class));
    }

    /**
     * Shows msg in the notification of the running service; without one it does nothing.
     */
    public static void updateNotification(Context context, String msg) {
        DuplicateFileSearchService service = instance;
        if (service != null) {
            service.message = msg;
            service.setupNotificationAndStartForeground();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_TITLE)) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }
        int result = super.onStartCommand(intent, flags, startId);
        // Below API 31 the base class leaves going foreground to the service.
        if (intent != null && android.os.Build.VERSION.SDK_INT < 31) {
            setupNotificationAndStartForeground();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stoppedBySystem = true;
        super.onTimeout(startId, fgsType);
    }

    @Override
    protected void onDestroyCleanup() {
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected String getTag() {
        return "DuplicateFileSearchService";
    }

    @Override
    protected String getWakeLockTag() {
        return "DuplicateFileSearchService:WakeLock";
    }

    @Override
    protected int getNotificationId() {
        return 21;
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        Intent intent = new Intent(this, FindDuplicateFileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        buildAndStartForeground("7zipper_channel_id", "7Zipper Channel", pIntent, title, message, R.drawable.zipper_icon);
    }
}
