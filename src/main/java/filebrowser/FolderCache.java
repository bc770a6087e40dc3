package filebrowser;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a storage scan found for each folder: the bytes and the number of files under it, all
 * levels down. A scanner adds every file to the folders above it up to the scan root; the usage
 * screen reads the totals while it lists a folder. clear forgets everything before a new scan.
 */
public class FolderCache {
    private static final ConcurrentHashMap<String, long[]> totals = new ConcurrentHashMap<String, long[]>();

    public static void clear() {
        totals.clear();
    }

    /**
     * Counts file, of size bytes, in every folder from its parent up to root.
     */
    public static void addFile(File root, File file, long size) {
        String rootPath = root.getAbsolutePath();
        for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
            long[] total = totals.computeIfAbsent(dir.getAbsolutePath(), k -> new long[2]);
            synchronized (total) {
                total[0] += size;
                total[1]++;
            }
            if (dir.getAbsolutePath().equals(rootPath)) {
                break;
            }
        }
    }

    /**
     * The bytes under folder, 0 when the scan found none.
     */
    public static long getSize(File folder) {
        long[] total = totals.get(folder.getAbsolutePath());
        return total == null ? 0 : total[0];
    }

    /**
     * The number of files under folder, 0 when the scan found none.
     */
    public static int getCount(File folder) {
        long[] total = totals.get(folder.getAbsolutePath());
        return total == null ? 0 : (int) total[1];
    }
}
