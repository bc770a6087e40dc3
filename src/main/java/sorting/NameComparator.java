/*
 * Orders FileItems by name, ignoring case by lowercasing both names before String.compareTo. When
 * reverse is set the arguments are swapped, giving descending order.
 */
package sorting;

import model.FileItem;

public class NameComparator extends ReversibleComparator {

    public NameComparator(boolean desc) {
        super(desc);
    }

    public int compareNames(FileItem r1, FileItem r2) {
        if (reverse) {
            FileItem t = r2;
            r2 = r1;
            r1 = t;
        }

        return r1.name.toLowerCase().compareTo(r2.name.toLowerCase());
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareNames((FileItem) obj1, (FileItem) obj2);
    }
}
