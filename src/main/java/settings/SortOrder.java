package settings;

/**
 * Background colour of the rows that match a search or filter in the file lists.
 */
public class SortOrder {
    public static int highlightColor = 0xFF4DB6AC;
}
