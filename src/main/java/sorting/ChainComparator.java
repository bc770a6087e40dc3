/*
 * Combines several RecordComparators into one ordering. Each comparator is tried in the order it
 * was added, and the first nonzero result decides, so later comparators only break ties left by
 * earlier ones.
 */
package sorting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import model.FileItem;

public class ChainComparator implements RecordComparator {
    private List comparators = new ArrayList();

    /**
     * The varargs list may be empty; more comparators can be appended later with add.
     */
    public ChainComparator(RecordComparator...comparators) {
        for (int i = 0; i < comparators.length; i++) {
            this.comparators.add(comparators[i]);
        }
    }

    public void add(RecordComparator comparator) {
        comparators.add(comparator);
    }

    public int compareAll(FileItem r1, FileItem r2) {
        int ret = 0;

        for (Iterator iter = comparators.iterator(); iter.hasNext();) {
            ret = ((RecordComparator)iter.next()).compare(r1, r2);
            // Stops at the first nonzero result; with no comparators, or when all of them tie, 0
            // is returned.
            if (ret != 0) return ret;
        }
        return ret;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareAll((FileItem)obj1, (FileItem)obj2);
    }
}
