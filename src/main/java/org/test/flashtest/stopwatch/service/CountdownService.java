/*
 * Runs a countdown as a foreground service that shows the remaining time in its notification and
 * refreshes it about every half second. Callers use the static start with the milliseconds left,
 * which delivers an "action_start" intent. handleStart records that amount and the wall-clock
 * start, then sets the ticker running on the handler. Each tick subtracts the time passed since
 * the start, rebuilds the notification, and stops rescheduling once zero is reached, vibrating if
 * the preference allows. stop, or destruction of the service, clears the running flag and any
 * queued tick.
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
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import timeformat.TimeFormatter;

import org.jalvovia.ui.MyService;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;
import org.test.flashtest.util.LogUtil;

public class CountdownService extends MyService {

    /**
     * Built on the main thread when the service is created, so every tick and notification update
     * runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Milliseconds left on the countdown at the moment handleStart ran; the ticker never changes
     * it and only subtracts time passed since startTime.
     */
    private double elapsedMillis = 0;
    private long startTime = 0;
    /**
     * The ticker checks this flag before each step, so clearing it ends the repeating chain even
     * if a tick is already queued.
     */
    private boolean running = false;

    // ============================================================
    // Lifecycle
    // ============================================================

    @Override
    protected int getNotificationId() {
        // Kept apart from StopwatchService's id, so the two notifications do not replace each
        // other when both are shown.
        return 13;
    }

    @Override
    protected String getTag() {
        return "CountdownService";
    }

    @Override
    protected String getWakeLockTag() {
        return "CountdownService:WakeLock";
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

        // The base class runs first, before any tick is posted.
        super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            String action = intent.getAction();
            // Intents with any other action, or none, are ignored and start no ticking.
            if (action != null && action.equals("action_start")) {
                handleStart(intent);
            }
        }

        // If the process is killed, the system does not recreate the service with a null intent,
        // so a countdown is never resumed without a caller's value.
        return Service.START_NOT_STICKY;
    }

    @Override
    protected void onDestroyCleanup() {
        LogUtil.d(getTag(), "onDestroyCleanup");

        // Without clearing both, a tick already queued on the handler could post a notification
        // after the service is gone.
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

        // Removing a queued tick first keeps a repeated start from running two chains at once,
        // each updating every 500 ms.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    public static void start(Context context, double currentElapsed) {
        Intent intent = new Intent(context, CountdownService.class);
        intent.setAction("action_start");
        intent.putExtra("currentElapsed", currentElapsed);

        // From API 26 a background start must go through startForegroundService, and the platform
        // then expects the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stopping the service reaches onDestroyCleanup, which is what halts the ticker.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, CountdownService.class);
        context.stopService(intent);
    }

    // ============================================================
    // Ticker
    // ============================================================

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (running) {

                // Remaining time is the starting amount minus wall time passed. For example, with
                // 60000 ms given and 15000 ms passed, 45000 is shown.
                double currentElapsed = elapsedMillis - (System.currentTimeMillis() - startTime);

                // Clock drift or a late tick can overshoot, so the value is clamped and the
                // notification never shows a negative time.
                if (currentElapsed < 0) {
                    currentElapsed = 0;
                }

                updateNotification(currentElapsed);

                // The final tick still posts a zero notification above, then vibrates once and
                // does not reschedule. The service itself stays running until stop is called.
                if (currentElapsed <= 0) {
                    vibrate();
                    running = false;
                    return;
                }

                // 500ms마다 알림 업데이트
                handler.postDelayed(this, 500);
            }
        }
    };

    // ============================================================
    // Notification Helpers
    // ============================================================

    private void updateNotification(double currentElapsed) {
        // The same PendingIntent is rebuilt on every tick. FLAG_UPDATE_CURRENT makes each call
        // reuse the existing entry instead of adding new ones.
        String formattedTime = TimeFormatter.format(currentElapsed);
        PendingIntent contentIntent = buildContentIntent();
        updateNotificationText(formattedTime, contentIntent, currentElapsed);
    }

    private void updateNotificationText(String timeString, PendingIntent contentIntent, double currentElapsed) {
        // The manager is inherited from the base class. If it has not been set, the update is
        // skipped silently and the countdown keeps ticking.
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
        // The timestamp is set to now minus the value passed in. With 45000 ms remaining, the
        // notification is dated 45 seconds before the current time.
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

        // From API 31 every PendingIntent must state whether it is mutable, and creating one
        // without that flag fails.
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

    private void vibrate() {
        // Vibration is off unless the "key_vibrate_state" preference has been set to true. The
        // vibration lasts 500 ms and only happens on devices that report a vibrator.
        if (getSharedPreferences("STOPWATCH_PREFS", MODE_PRIVATE)
                .getBoolean("key_vibrate_state", false)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(500);
            }
        }
    }
}
