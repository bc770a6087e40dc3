package levelsensor;

/**
 * How the device lies, as the sensor controller works it out from gravity: flat on its back or
 * face (a round level with roll and pitch), or standing on a short edge (portrait) or a long edge
 * (landscape), where roll is the tilt within the screen's plane.
 */
public enum SensorType {
    FLAT,
    PORTRAIT,
    LANDSCAPE
}
