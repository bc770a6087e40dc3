package levelsensor;

/**
 * Receives what the level's sensor controller (SmbPanel) measures and the outcome of its
 * calibrate and reset commands.
 */
public interface SensorListener {

    void onCalibrationSaved(boolean success);

    void onCalibrationRestored(boolean success);

    /** Angles in degrees; roll and pitch are already corrected by the saved calibration. */
    void onSensorUpdate(SensorType type, float azimuth, float roll, float pitch);
}
