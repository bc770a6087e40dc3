/*
 * Runs a stopwatch as a foreground service whose notification shows elapsed time, refreshed about
 * every half second. The static start passes the time already counted in an "action_start" intent.
 * handleStart stores that amount with the current wall-clock time and posts the ticker. Each tick
 * adds the time passed since then and reposts itself for as long as the running flag stays set.
 * Only stop, which leads to onDestroyCleanup, ends the ticking.
 */
package org.test.flashtest.stopwatch.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import timeformat.TimeFormatter;

import org.jalvovia.ui.MyService;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;
import org.test.flashtest.util.LogUtil;

public class StopwatchService extends MyService {

    /**
     * Created on the main thread along with the service, so the ticker and all notification
     * updates run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Milliseconds already counted before this run began, such as time from an earlier session.
     * The ticker adds live time on top and never overwrites it.
     */
    private double elapsedMillis = 0;
    private long startTime = 0;
    private boolean running = false;

    // ============================================================
    // Lifecycle
    // ============================================================

    @Override
    protected int getNotificationId() {
        // Different from CountdownService's id, so the two services' notifications are kept as
        // separate entries.
        return 12;
    }

    @Override
    protected String getTag() {
        return "StopwatchService";
    }

    @Override
    protected String getWakeLockTag() {
        return "StopwatchService:WakeLock";
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        buildAndStartForeground(
                "7zipper_channel_id",
                "7Zipper Channel",
                buildContentIntent(),
                "Stopwatch",
                "00:00:00.000",
                R.drawable.zipper_icon
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(getTag(), "onStartCommand");

        // The base class handles the intent first, then the action is examined.
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            String action = intent.getAction();
            // Only "action_start" sets up ticking. A null intent or another action leaves the
            // current state as it is.
            if (action != null && action.equals("action_start")) {
                handleStart(intent);
            }
        }

        // After the process is killed, the service is not brought back with a null intent, which
        // would have no elapsed value to resume from.
        return Service.START_NOT_STICKY;
    }

    @Override
    protected void onDestroyCleanup() {
        LogUtil.d(getTag(), "onDestroyCleanup");

        // The flag guards a tick that is already running, and removeCallbacks drops one still
        // waiting in the queue. Both are needed so no notification is posted after destruction.
        running = false;
        handler.removeCallbacks(ticker);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ============================================================
    // Command Handling
    // ============================================================

    private void handleStart(Intent intent) {
        LogUtil.d(getTag(), "handleStart");

        running = true;

        elapsedMillis = intent.getDoubleExtra(
                "currentElapsed",
                System.currentTimeMillis()
        );

        startTime = System.currentTimeMillis();

        // Clearing any pending tick before posting means a second start restarts the chain instead
        // of doubling it.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    public static void start(Context context, double currentElapsed) {
        Intent intent = new Intent(context, StopwatchService.class);
        intent.setAction("action_start");
        intent.putExtra("currentElapsed", currentElapsed);

        // API 26 and later require startForegroundService for a background start, and the service
        // must then enter the foreground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, StopwatchService.class);
        context.stopService(intent);
    }

    // ============================================================
    // Ticker
    // ============================================================

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // Elapsed time is the carried-in amount plus live wall time. For example, 5000 ms
                // carried in and 2000 ms since handleStart gives 7000 ms.
                double currentElapsed = elapsedMillis + (System.currentTimeMillis() - startTime);
                updateNotification(currentElapsed);
                // 500ms마다 알림 업데이트
                handler.postDelayed(this, 500);
            }
        }
    };

    // ============================================================
    // Notification Helpers
    // ============================================================

    private void updateNotification(double currentElapsed) {
        String formattedTime = TimeFormatter.format(currentElapsed);
        PendingIntent contentIntent = buildContentIntent();
        updateNotificationText(formattedTime, contentIntent, currentElapsed);
    }

    private void updateNotificationText(String timeString, PendingIntent contentIntent, double currentElapsed) {
        // The inherited manager may be null, and then the tick only skips the repost. The chain
        // itself keeps going.
        if (mNotificationMgr != null) {
            Notification notification = buildNotification(
                    "7zipper_channel_id",
                    contentIntent,
                    getString(R.string.stwa_app_name),
                    timeString,
                    R.drawable.stwa_notification_icon2,
                    (long) currentElapsed
            );
            mNotificationMgr.notify(getNotificationId(), notification);
        }
    }

    private Notification buildNotification(
            String channelId,
            PendingIntent contentIntent,
            String title,
            String contentText,
            int notiIcon,
            long timeFromSystem
    ) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(title)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis() - timeFromSystem)
                .setSmallIcon(notiIcon)
                .setContentIntent(contentIntent);
        b.setColor(getNotificationColor());

        return b.build();
    }

    private PendingIntent buildContentIntent() {
        Intent intent = new Intent(this, UltimateStopwatchActivity.class);

        // API 31 and later reject a PendingIntent without an explicit mutability flag. Request
        // code 0 with FLAG_UPDATE_CURRENT keeps reusing one entry on every tick.
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        } else {
            return PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
        }
    }
}
