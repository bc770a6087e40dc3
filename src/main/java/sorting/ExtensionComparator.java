/*
 * Orders FileItems by lowercased extension using String.compareTo. Directories, names without a
 * dot and names ending in a dot all get an empty extension, which sorts before any nonempty one.
 */
package sorting;

import org.test.flashtest.util.LogUtil;
import model.FileItem;

public class ExtensionComparator implements RecordComparator {

    public static String getExtension(FileItem fi) {
        String fileName = fi.name;
        int pos;

        try {
            // Examples: "Photo.JPG" gives "jpg", "archive." gives "" because pos is the last
            // index, and ".bashrc" gives "bashrc" because pos 0 is accepted.
            pos = fileName.lastIndexOf('.');
            if (fi.isDirectory) return "";
            else if (pos >= 0 && pos < fileName.length()-1)
                return fileName.substring(pos+1).toLowerCase();
            else
                return "";
        } catch (Exception e) {
            // A null name throws inside the try and is logged, and the item is treated as having
            // no extension.
            LogUtil.e(e);
            return "";
        }
    }

    public int compareExtension(FileItem r1, FileItem r2) {
        return ExtensionComparator.getExtension(r1).compareTo(ExtensionComparator.getExtension(r2));
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareExtension((FileItem)obj1, (FileItem)obj2);
    }

}
