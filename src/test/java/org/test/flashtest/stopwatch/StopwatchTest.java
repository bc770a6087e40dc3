/*
 * Robolectric tests for UltimateStopwatchActivity and its two services, StopwatchService and
 * CountdownService. Each test clicks the screen's buttons and takes the service that was asked to
 * start from the shadow application. It then builds that service by hand with startCommand. Time
 * moves only through advance, which idles the main looper. After that the tests read notification
 * 12 (stopwatch) or 13 (countdown), the time text views and the lap panel. Laps are stored in the
 * "stwa_prefs_laptimes" shared preferences, so a second activity instance sees them and clear_laps
 * empties them.
 */
package org.test.flashtest.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.test.flashtest.stopwatch.service.CountdownService;
import org.test.flashtest.stopwatch.service.StopwatchService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stopwatch.laps.SmbPanel;

/** The stopwatch classes are instrumented so that their System.currentTimeMillis follows the test clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.test.flashtest.stopwatch")
public class StopwatchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow exposes the posted notifications by id.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void click(UltimateStopwatchActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void advance(int millis) {
        // Moves Robolectric's clock forward by the given milliseconds and runs every main-looper
        // task that falls due on the way.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static List<String> rows(SmbPanel panel) {
        // Each row is the String.valueOf of its adapter item, so the text comes from the item's
        // toString.
        ListAdapter adapter = panel.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    private static String text(Notification notification) {
        // Throws NullPointerException if the notification has no EXTRA_TEXT.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The service the screen asked Android to start, started as Android would. */
    private <T extends android.app.Service> ServiceController<T> startedService(Class<T> serviceClass) {
        // Takes the next recorded start request. The assertion fails if that request was for a
        // different service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers one start command, with flags 0 and start id 1.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /** Start, two laps, stop: the laps are listed and the running time was in the notification. */
    @Test
    public void stopwatchListsLapsAndRunsInTheNotification() {
        UltimateStopwatchActivity activity = Robolectric.buildActivity(UltimateStopwatchActivity.class).setup().get();
        click(activity, R.id.stopwatch_start);
        ServiceController<StopwatchService> service = startedService(StopwatchService.class);
        advance(1500);
        // After 1.5 s on the test clock, the notification shows the elapsed time.
        assertEquals("00:00:01.500", text(shadowOf(notifications).getNotification(12)));
        click(activity, R.id.stopwatch_lap);
        advance(1000);
        click(activity, R.id.stopwatch_lap);
        // A second click on the start button stops the watch and asks for the service to stop.
        click(activity, R.id.stopwatch_start);
        assertEquals(StopwatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service is destroyed by hand; the next assertion shows that this removes
        // notification 12.
        service.destroy();
        assertNull(shadowOf(notifications).getNotification(12));

        TextView time = activity.findViewById(R.id.stopwatch_time);
        String stoppedAt = time.getText().toString();
        advance(1000);
        // Once the watch is stopped, the displayed time stays the same as the clock moves on.
        assertEquals(stoppedAt, time.getText().toString());
        List<String> rows = rows(activity.getLapPanel());
        // The three rows are a session header and two laps, newest first.
        assertEquals(3, rows.size());
        // The header row is two two-digit numbers in parentheses, followed by a time.
        assertTrue(rows.get(0), rows.get(0).matches("\\(\\d\\d/\\d\\d\\) \\d\\d:\\d\\d:\\d\\d"));
        // Redrawing the list moves Robolectric's clock a frame on, so the second lap is 2.5 s and a bit.
        assertTrue(rows.get(1), rows.get(1).startsWith("2.   00:00:02.5"));
        // The first lap is the 1.5 s taken before the first lap click.
        assertEquals("1.   00:00:01.500", rows.get(2));
    }

    /** A 2 s countdown: no start without seconds; at zero the notification shows 0 and the phone vibrates once. */
    @Test
    public void countdownReachesZeroAndVibrates() {
        UltimateStopwatchActivity activity = Robolectric.buildActivity(UltimateStopwatchActivity.class).setup().get();
        click(activity, R.id.countdown_start);
        // With no seconds entered, the start button starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        click(activity, R.id.vibrate);
        ((EditText) activity.findViewById(R.id.countdown_seconds)).setText("2");
        click(activity, R.id.countdown_start);
        startedService(CountdownService.class);
        // After 1 s of a 2 s countdown, the notification shows 1 s left.
        advance(1000);
        assertEquals("00:00:01.000", text(shadowOf(notifications).getNotification(13)));
        advance(2000);
        // Running 2 s more, past zero, the remaining time stops at zero instead of going negative.
        assertEquals("00:00:00.000", text(shadowOf(notifications).getNotification(13)));
        assertEquals("00:00:00.000", ((TextView) activity.findViewById(R.id.countdown_time)).getText().toString());
        // The vibrator shadow recorded one 500 ms vibration.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    /** Laps are kept across restarts in one group per session; a group can be removed, and all cleared. */
    @Test
    public void lapGroupsSurviveRestartAndCanBeRemoved() {
        ActivityController<UltimateStopwatchActivity> first = Robolectric.buildActivity(UltimateStopwatchActivity.class).setup();
        UltimateStopwatchActivity activity = first.get();
        click(activity, R.id.stopwatch_start);
        advance(1000);
        click(activity, R.id.stopwatch_lap);
        // Reset after a lap ends the session, so the next lap goes into a new group.
        click(activity, R.id.stopwatch_reset);
        click(activity, R.id.stopwatch_start);
        advance(500);
        click(activity, R.id.stopwatch_lap);
        // Tearing down the first instance leaves only the stored laps for the new one to load.
        first.pause().stop().destroy();

        activity = Robolectric.buildActivity(UltimateStopwatchActivity.class).setup().get();
        SmbPanel panel = activity.getLapPanel();
        List<String> rows = rows(panel);
        // Two groups of header plus one lap each. The newer session (0.5 s) comes first and the
        // older one (1.0 s) last.
        assertEquals(4, rows.size());
        assertEquals("1.   00:00:00.500", rows.get(1));
        assertEquals("1.   00:00:01.000", rows.get(3));

        // A long click on position 2, the older group's header, removes that whole group.
        panel.getOnItemLongClickListener().onItemLongClick(panel, null, 2, 2);
        assertEquals(rows.subList(0, 2), rows(panel));
        click(activity, R.id.clear_laps);
        assertEquals(0, panel.getAdapter().getCount());
        // Clearing the laps also empties the preferences file that holds them.
        assertTrue(app.getSharedPreferences("stwa_prefs_laptimes", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
