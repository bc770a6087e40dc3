package details;

/**
 * One row of a details dialog: a label and its value.
 */
public class DetailRow {
    public final String label;
    public final String value;

    public DetailRow(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
