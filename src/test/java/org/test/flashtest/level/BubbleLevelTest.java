/*
 * Robolectric tests for the bubble level screen. setUp makes an accelerometer, which a test adds
 * to the shadow sensor manager before building LevelActivity when the device should have one.
 * surfaceOf then hands the activity's LevelView a RecordingSurface, whose canvas keeps every
 * string drawn. feed sends one gravity reading and runs the main looper so the frames settle, and
 * shown() gives the last string drawn. A test adds the sensor, builds the activity and takes the
 * surface before it feeds any readings.
 */
package org.test.flashtest.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.MotionEvent;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.level.view.LevelView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BubbleLevelTest {

    private static final float G = SensorManager.STANDARD_GRAVITY;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /** The level's surface: what the engine writes on each frame is recorded. */
    private static class RecordingSurface extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Grows with every drawText over all frames and is never cleared, so shown() reads the
         * latest.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Sized 480 by 800 to match surfaceChanged below; drawText only records, so nothing is
         * painted.
         */
        final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };

        @Override
        public Canvas lockCanvas() {
            // The same canvas is returned for every frame.
            return canvas;
        }

        String shown() {
            // Throws IndexOutOfBoundsException when nothing has been drawn yet.
            return texts.get(texts.size() - 1);
        }
    }

    @Before
    public void setUp() {
        sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    }

    private RecordingSurface surfaceOf(LevelActivity activity) {
        LevelView view = activity.findViewById(R.id.level);
        RecordingSurface surface = new RecordingSurface();
        // The surface callbacks are called by hand with the fake holder; surfaceChanged passes
        // format 0 and the 480 by 800 size of the recording canvas.
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, 0, 480, 800);
        return surface;
    }

    /** The accelerometer reads gravity (x, y, z); the frames then draw the bubble to rest. */
    private void feed(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // Advances the main looper through 3 seconds so the frames run until the bubble rests on
        // the new reading.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
    }

    private void clickCalibrateDialog(LevelActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.calibrate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button click posted, such as the toast the tests read next.
        ShadowLooper.idleMainLooper();
    }

    /** Upright and turned 30 degrees: the level shows 30°, calibrate makes it the zero, reset undoes it. */
    @Test
    public void levelShowsTheSensorAngleAndCalibrates() {
        // Added before the activity is built so that it finds an accelerometer.
        shadowOf(sensorManager).addSensor(accelerometer);
        LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
        RecordingSurface surface = surfaceOf(activity);
        // sin 30° = 0.5 and cos 30° ≈ 0.866.
        float sin30 = (float) Math.sin(Math.toRadians(30)), cos30 = (float) Math.cos(Math.toRadians(30));

        // Gravity of 0.5 G along x and 0.866 G along y, with none on z, is an upright device
        // turned so that atan(0.5 / 0.866) = 30°, shown as "30.0°".
        feed(G * sin30, G * cos30, 0);
        assertEquals("30.0\u00b0", surface.shown());

        // The positive button stores the current reading as the zero, so the same reading then
        // shows 0.0°.
        clickCalibrateDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.bubble_calibrate_saved), ShadowToast.getTextOfLatestToast());
        feed(G * sin30, G * cos30, 0);
        assertEquals("0.0\u00b0", surface.shown());

        // The neutral button drops the stored zero, and the same reading shows 30° again.
        clickCalibrateDialog(activity, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(activity.getString(R.string.bubble_calibrate_restored), ShadowToast.getTextOfLatestToast());
        feed(G * sin30, G * cos30, 0);
        assertEquals("30.0\u00b0", surface.shown());
    }

    /** Without an accelerometer: the toast says so, calibrating fails, and pausing stops nothing. */
    @Test
    public void deviceWithoutSensorIsNotSupported() {
        // No sensor is added, so the level finds no accelerometer.
        ActivityController<LevelActivity> controller = Robolectric.buildActivity(LevelActivity.class).setup();
        LevelActivity activity = controller.get();
        assertEquals(activity.getString(R.string.bubble_not_supported), ShadowToast.getTextOfLatestToast());

        clickCalibrateDialog(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.bubble_calibrate_failed), ShadowToast.getTextOfLatestToast());
        // Resuming without a sensor leaves the shared controller not running.
        controller.pause().resume();
        assertFalse(LevelActivity.getController().isRunning());
    }

    /** Settings from the menu: percent display, and with "hold on touch" a touch freezes the reading. */
    @Test
    public void settingsChangeTheDisplayAndHoldOnTouch() {
        shadowOf(sensorManager).addSensor(accelerometer);
        LevelActivity activity = Robolectric.buildActivity(LevelActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        // The settings screen is built from the intent the menu started, and its preference
        // changes are expected to reach the level through the stored preferences.
        LevelPreferences settings = Robolectric.buildActivity(LevelPreferences.class, settingsIntent).setup().get();
        ((ListPreference) settings.findPreference("preference_display_type")).setValue("INCLINATION");
        ((CheckBoxPreference) settings.findPreference("preference_lock")).setChecked(true);

        RecordingSurface surface = surfaceOf(activity);
        // Lying flat, raised 45 degrees toward its right side (100 %) and level front to back.
        feed(G * 0.7071f, 0, G * 0.7071f);
        // With x and z equal, the tilt is 45°, and tan 45° = 1 gives 100.0%. With y = 0 the
        // front-to-back value is 0.0%, and the two values are joined by three spaces.
        assertEquals("100.0%   0.0%", surface.shown());

        LevelView view = activity.findViewById(R.id.level);
        // With hold on touch checked, the first touch freezes the reading, so lying flat still
        // shows 100%.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        feed(0, 0, G);
        assertEquals("100.0%   0.0%", surface.shown());
        // A second touch releases the hold, and the flat reading shows 0.0% on both axes.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        feed(0, 0, G);
        assertEquals("0.0%   0.0%", surface.shown());
    }
}
