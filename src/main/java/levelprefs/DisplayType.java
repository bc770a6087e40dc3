package levelprefs;

/**
 * How the level writes its readings (preference_display_type holds the constant's name): degrees,
 * or the slope in percent.
 */
public enum DisplayType {
    ANGLE,
    INCLINATION
}
