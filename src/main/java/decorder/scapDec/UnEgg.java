/*
 * Stand-in for the app's native ALZ/EGG decoder: no served package reads these formats, so this
 * class reads nothing. getFileInfoListTask reports every archive as unreadable (null), and
 * UnZipWorker reports ALZ/EGG jobs as an unsupported format.
 */
package decorder.scapDec;

import egg.EggListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnEgg {
    private static final List<EggListener> listeners = new CopyOnWriteArrayList<>();

    public static void clearListener() {
        listeners.clear();
    }

    public static void addListener(EggListener listener) {
        listeners.add(listener);
    }

    public static void cancelTask() {
    }

    /** One line per entry ({@code path|compressedSize|size|encrypted}); null: the archive can't be read. */
    public static String[] getFileInfoListTask(String archivePath) {
        return null;
    }
}
