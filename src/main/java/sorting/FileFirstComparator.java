package sorting;

import org.test.flashtest.util.LogUtil;
import model.FileItem;

/**
 * Ranks FileItems by kind alone: directories get key 1 and files 0. t1 - t2 then gives 1 for a
 * directory against a file and -1 the other way round.
 */
public class FileFirstComparator implements RecordComparator {

    public int compareFileFirst(FileItem r1, FileItem r2) {
        int t1 = 0;
        int t2 = 0;
        // A null item throws and is logged, and every key not yet set stays 0.
        try {
            t1 = r1.isDirectory ? 1 : 0;
            t2 = r2.isDirectory ? 1 : 0;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return  t1- t2;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareFileFirst((FileItem) obj1, (FileItem) obj2);
    }
}
