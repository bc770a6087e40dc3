package cl;

/**
 * Told when the saved measurements change (a row was deleted from the drawer list), so the screen
 * can query the table again.
 */
public interface RecordChangeListener {
    void reloadMeasurements();
}
