/*
 * Orders FileItems only by kind, mapping each item to a 0/1 key and returning t1 - t2. A directory
 * against a file yields -1, a file against a directory 1, and two items of the same kind 0.
 */
package sorting;

import org.test.flashtest.util.LogUtil;
import model.FileItem;

public class FolderFirstComparator implements RecordComparator {

    public int compareFolderFirst(FileItem r1, FileItem r2) {
        //디렉토리는 0 파일은 1로 치환
        int t1 = 0;
        int t2 = 0;
        // A null item throws here and the error is logged; any key not yet assigned stays 0.
        try {
            t1 = !r1.isDirectory?1:0;
            t2 = !r2.isDirectory?1:0;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return  t1- t2;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareFolderFirst((FileItem) obj1, (FileItem) obj2);
    }
}
