/*
 * Orders FileItems by size, ascending, or descending when desc is true because the arguments are
 * swapped first. Explicit comparisons return only -1, 0 or 1.
 */
package sorting;

import org.test.flashtest.util.LogUtil;
import model.FileItem;

public class SizeComparator extends ReversibleComparator {

    public SizeComparator(boolean desc) {
        super(desc);
    }

    public int compareSizes(FileItem r1, FileItem r2) {
        if (reverse) {
            FileItem t = r2;
            r2 = r1;
            r1 = t;
        }

        long a = 0;
        long b = 0;
        // A null item throws here and the error is logged; its size, and any size not yet read, is
        // treated as 0.
        try {
            a = r1.size;
            b = r2.size;
        } catch (Exception e) {
            LogUtil.e(e);
        }

        if (a > b) {
            return 1;
        } else if (a < b) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareSizes((FileItem)obj1, (FileItem)obj2);
    }

}
