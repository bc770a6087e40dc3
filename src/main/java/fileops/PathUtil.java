/*
 * Path checks for pasting files into a folder.
 */
package fileops;

import java.io.File;
import java.util.ArrayList;

import app.filelist.FileItem;

import org.test.flashtest.util.FileUtil;

public class PathUtil {

    /**
     * True when target is one of the given items or lies inside one of the item folders, so that
     * pasting them there would copy a folder into itself.
     */
    public static boolean containsTargetFolder(File target, ArrayList<FileItem> items) {
        if (target == null || items == null) {
            return false;
        }
        String targetPath = FileUtil.getCanonicalPath(target);
        for (FileItem item : items) {
            if (item == null || item.file == null) {
                continue;
            }
            String itemPath = FileUtil.getCanonicalPath(item.file);
            if (targetPath.equals(itemPath) || targetPath.startsWith(itemPath + File.separator)) {
                return true;
            }
        }
        return false;
    }
}
