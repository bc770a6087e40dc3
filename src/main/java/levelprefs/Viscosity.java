package levelprefs;

/**
 * How slowly the bubble follows the readings (preference_viscosity holds the constant's name):
 * the share of the remaining distance the bubble covers in one frame.
 */
public enum Viscosity {
    LOW(0.5f),
    MEDIUM(0.25f),
    HIGH(0.1f);

    public final float step;

    Viscosity(float step) {
        this.step = step;
    }
}
