package sorting;

import java.util.Collections;
import java.util.List;

/**
 * Sorts a list of FileItems in place by code: 32 name, 33 date, 34 size, 35 type (extension,
 * then name), ascending or descending.
 */
public class SortOrder {
    private final RecordComparator comparator;

    private SortOrder(RecordComparator comparator) {
        this.comparator = comparator;
    }

    public static SortOrder create(int code, boolean ascending) {
        return new SortOrder(FileSorter.keyComparator(code, ascending, false));
    }

    public void apply(List list) {
        Collections.sort(list, comparator);
    }
}
