/*
 * Orders FileItems by their date field, ascending by default. Constructing with desc true swaps
 * the two arguments before comparing, which yields descending order.
 */
package sorting;

import model.FileItem;

public class DateComparator extends ReversibleComparator {

    public DateComparator(boolean desc) {
        super(desc);
    }

    public int compareDates(FileItem r1, FileItem r2) {
        if (reverse) {
            FileItem t = r2;
            r2 = r1;
            r1 = t;
        }
        if (r1.lastModified < r2.lastModified) return -1;
        if (r1.lastModified == r2.lastModified) return 0;
        return 1;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareDates((FileItem)obj1, (FileItem)obj2);
    }
}
