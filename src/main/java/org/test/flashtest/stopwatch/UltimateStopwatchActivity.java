/*
 * Both timers are stored as clock values, not counted ticks. The stopwatch is the time banked
 * before its last start plus the time since that start. The countdown is an end time while
 * running, or a banked remainder while stopped. A 50 ms ticker only redraws from these values, and
 * only between onResume and onPause. onCreate loads the values and laps from preferences and
 * onPause writes them back, so a timer that kept running while the screen was closed shows the
 * right time on return.
 */
package org.test.flashtest.stopwatch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.stopwatch.service.CountdownService;
import org.test.flashtest.stopwatch.service.StopwatchService;

import stopwatch.laps.LapStore;
import stopwatch.laps.SmbPanel;
import timeformat.TimeFormatter;

/**
 * Stopwatch with laps, and a countdown. While either runs, its foreground service shows the time
 * in a notification, so it keeps going when this screen is closed; the notification brings the
 * screen back. Starting the stopwatch from zero begins a new lap group. The state, the laps and
 * the vibrate setting (used by CountdownService when it reaches zero) are kept in preferences.
 */
public class UltimateStopwatchActivity extends MyAppCompatActivity implements View.OnClickListener {

    private static final String PREFS = "STOPWATCH_PREFS";
    /**
     * About 20 redraws a second. The shown time comes from the clock, so a late tick delays the
     * display but loses no time.
     */
    private static final long TICK_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private TextView stopwatchTime;
    private TextView countdownTime;
    private EditText countdownSeconds;
    private Button stopwatchStartBtn;
    private Button countdownStartBtn;
    private SmbPanel lapPanel;

    private boolean stopwatchRunning;
    /** Wall-clock time of the last start, and the time counted before it. */
    private long stopwatchStartedAt;
    /**
     * While running, the shown time is this value plus now minus stopwatchStartedAt. Clicks change
     * it only on stop and reset.
     */
    private long stopwatchElapsed;
    private boolean countdownRunning;
    private long countdownEndsAt;
    /** Time left when the countdown was stopped; 0 means start from the entered seconds. */
    private long countdownRemaining;

    /**
     * Reposts itself after each redraw; onPause removes it, which ends the loop.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            showTimes();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public SmbPanel getLapPanel() {
        return lapPanel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stwa_main);
        stopwatchTime = findViewById(R.id.stopwatch_time);
        countdownTime = findViewById(R.id.countdown_time);
        countdownSeconds = findViewById(R.id.countdown_seconds);
        stopwatchStartBtn = findViewById(R.id.stopwatch_start);
        countdownStartBtn = findViewById(R.id.countdown_start);
        lapPanel = findViewById(R.id.lap_panel);
        for (int id : new int[]{R.id.stopwatch_start, R.id.stopwatch_lap, R.id.stopwatch_reset, R.id.countdown_start, R.id.clear_laps}) {
            findViewById(id).setOnClickListener(this);
        }

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        stopwatchRunning = prefs.getBoolean("stopwatch_running", false);
        // Because the start time is wall-clock, a stopwatch restored as running counts the time
        // the screen was closed. A stored elapsed of 5000 and a start 60000 ms ago show 65000 ms.
        stopwatchStartedAt = prefs.getLong("stopwatch_started_at", 0);
        stopwatchElapsed = prefs.getLong("stopwatch_elapsed", 0);
        countdownRunning = prefs.getBoolean("countdown_running", false);
        countdownEndsAt = prefs.getLong("countdown_ends_at", 0);
        countdownRemaining = prefs.getLong("countdown_remaining", 0);
        CheckBox vibrate = findViewById(R.id.vibrate);
        vibrate.setChecked(prefs.getBoolean("key_vibrate_state", false));
        // The vibrate setting is written at once on change, not with the timer values in onPause.
        vibrate.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean("key_vibrate_state", checked).apply());

        LapStore.getInstance().load(this);
        lapPanel.refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first tick is posted without delay, so the times show as soon as the screen resumes.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(ticker);
        prefs.edit().putBoolean("stopwatch_running", stopwatchRunning)
                .putLong("stopwatch_started_at", stopwatchStartedAt)
                .putLong("stopwatch_elapsed", stopwatchElapsed)
                .putBoolean("countdown_running", countdownRunning)
                .putLong("countdown_ends_at", countdownEndsAt)
                .putLong("countdown_remaining", countdownRemaining).apply();
        // Laps are saved together with the timer values, matching the load in onCreate.
        LapStore.getInstance().save(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.stopwatch_start) {
            if (stopwatchRunning) {
                // Banks the live time before clearing the running flag. The helper adds the time
                // since start only while the flag is set, so the other order would drop that span.
                // An elapsed of 5000 with a start 3000 ms ago banks 8000.
                stopwatchElapsed = stopwatchElapsed();
                stopwatchRunning = false;
                StopwatchService.stop(this);
            } else {
                // Only a start from zero opens a new lap group; resuming after a stop continues
                // the current one.
                if (stopwatchElapsed == 0) {
                    LapStore.getInstance().addStartLap();
                }
                stopwatchStartedAt = System.currentTimeMillis();
                stopwatchRunning = true;
                StopwatchService.start(this, stopwatchElapsed);
            }
        } else if (id == R.id.stopwatch_lap) {
            if (stopwatchRunning) {
                // Laps are taken only while running; a press while stopped does nothing.
                LapStore.getInstance().addLap(stopwatchElapsed(), this);
            }
        } else if (id == R.id.stopwatch_reset) {
            if (stopwatchRunning) {
                StopwatchService.stop(this);
            }
            // Reset leaves the laps alone; only the clear button removes them.
            stopwatchRunning = false;
            stopwatchElapsed = 0;
        } else if (id == R.id.countdown_start) {
            if (countdownRunning) {
                // Same order as the stopwatch stop: the remainder is read while the flag is still
                // set.
                countdownRemaining = countdownRemaining();
                countdownRunning = false;
                CountdownService.stop(this);
            } else {
                long remaining = countdownRemaining;
                // A zero remainder means no paused countdown, so the entered seconds are used.
                // "90" gives 90000 ms; an empty field gives 0.
                if (remaining == 0) {
                    String seconds = countdownSeconds.getText().toString().trim();
                    remaining = seconds.isEmpty() ? 0 : Long.parseLong(seconds) * 1000;
                }
                // Zero or negative time starts nothing, and the button keeps its start label.
                if (remaining > 0) {
                    countdownEndsAt = System.currentTimeMillis() + remaining;
                    countdownRunning = true;
                    CountdownService.start(this, remaining);
                }
            }
        } else if (id == R.id.clear_laps) {
            LapStore.getInstance().clearLaps(this);
        }
        // Redraws right away rather than waiting up to one tick.
        showTimes();
    }

    private long stopwatchElapsed() {
        return stopwatchElapsed + (stopwatchRunning ? System.currentTimeMillis() - stopwatchStartedAt : 0);
    }

    private long countdownRemaining() {
        // Clamped at 0 once the end time has passed, so the display never shows negative time.
        return countdownRunning ? Math.max(0, countdownEndsAt - System.currentTimeMillis()) : countdownRemaining;
    }

    private void showTimes() {
        stopwatchTime.setText(TimeFormatter.format(stopwatchElapsed()));
        countdownTime.setText(TimeFormatter.format(countdownRemaining()));
        stopwatchStartBtn.setText(stopwatchRunning ? R.string.stwa_stop : R.string.stwa_start);
        countdownStartBtn.setText(countdownRunning ? R.string.stwa_stop : R.string.stwa_start);
    }
}
