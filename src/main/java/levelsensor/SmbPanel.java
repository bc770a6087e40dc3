package levelsensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import org.test.flashtest.level.LevelActivity;

/**
 * The bubble level's sensor controller. It reads the accelerometer of the current LevelActivity
 * (and the magnetometer, when the device has one, for the azimuth), works out from gravity how the
 * device lies and its roll and pitch in that position, subtracts the calibration saved for that
 * position, and hands the result to its listener. calibrate saves the latest raw reading as the
 * new zero of its position; reset drops every saved zero.
 */
public class SmbPanel implements SensorEventListener {

    private static final String PREF_CALIBRATION = "level_calibration_";

    private final Context context;
    private final SensorManager sensorManager;
    private SensorListener listener;
    private boolean running;

    private float[] gravity;
    private float[] geomagnetic;
    /** The latest raw reading (before calibration); type is null until the first one. */
    private SensorType type;
    private float roll;
    private float pitch;

    public static SmbPanel create() {
        return new SmbPanel(LevelActivity.getInstance());
    }

    /** The activity is the listener until register names one, so calibrate always has one to answer. */
    private SmbPanel(LevelActivity activity) {
        this.context = activity;
        this.listener = activity;
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean isSupported() {
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    public boolean isRunning() {
        return running;
    }

    public void register(SensorListener listener) {
        this.listener = listener;
        running = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (running && magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        running = false;
    }

    public void calibrate() {
        boolean saved = false;
        if (type != null) {
            saved = prefs().edit().putFloat(PREF_CALIBRATION + type + "_roll", roll)
                    .putFloat(PREF_CALIBRATION + type + "_pitch", pitch).commit();
        }
        listener.onCalibrationSaved(saved);
    }

    public void reset() {
        SharedPreferences.Editor editor = prefs().edit();
        for (SensorType t : SensorType.values()) {
            editor.remove(PREF_CALIBRATION + t + "_roll").remove(PREF_CALIBRATION + t + "_pitch");
        }
        listener.onCalibrationRestored(editor.commit());
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
            return;
        }
        gravity = event.values.clone();
        float x = gravity[0], y = gravity[1], z = gravity[2];
        float ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        // Roll leans toward the device's +x (portrait, flat) or +y (landscape) side going up, so
        // a bubble moved by it rises to the higher side.
        if (az >= ax && az >= ay) {
            type = SensorType.FLAT;
            roll = degrees(x, az);
            pitch = degrees(y, az);
        } else if (ay >= ax) {
            type = SensorType.PORTRAIT;
            roll = degrees(x, ay);
            pitch = degrees(z, ay);
        } else {
            type = SensorType.LANDSCAPE;
            roll = degrees(y, ax);
            pitch = degrees(z, ax);
        }

        float azimuth = 0;
        float[] rotation = new float[9];
        if (geomagnetic != null && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
            azimuth = ((float) Math.toDegrees(orientation[0]) + 360) % 360;
        }

        SharedPreferences prefs = prefs();
        listener.onSensorUpdate(type, azimuth, roll - prefs.getFloat(PREF_CALIBRATION + type + "_roll", 0),
                pitch - prefs.getFloat(PREF_CALIBRATION + type + "_pitch", 0));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static float degrees(float opposite, float adjacent) {
        return (float) Math.toDegrees(Math.atan2(opposite, adjacent));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
