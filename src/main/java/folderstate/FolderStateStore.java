package folderstate;

import org.test.flashtest.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The folders that have a sort order of their own, kept in "folder_state.properties" under the
 * given folder (one line a folder: path = kind and seven 0/1 flags). Every read goes to the file,
 * so several stores over the same folder agree.
 */
public class FolderStateStore {
    private final File file;

    public FolderStateStore(File root) {
        file = new File(root, "folder_state.properties");
    }

    /**
     * How many folders have an order of their own; 0 lets the lister skip the lookup.
     */
    public synchronized int getScrollPosition() {
        return load().size();
    }

    public synchronized FolderState getFolderState(String path) {
        String value = load().getProperty(path);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 8) {
            return null;
        }
        Integer[] a = new Integer[8];
        for (int i = 0; i < 8; i++) {
            a[i] = Integer.valueOf(parts[i].trim());
        }
        FolderState state = new FolderState(path);
        state.fromArray(a);
        return state;
    }

    public synchronized void putFolderState(FolderState state) {
        Properties p = load();
        StringBuilder sb = new StringBuilder();
        for (Integer v : state.toArray()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(v);
        }
        p.setProperty(state.path, sb.toString());
        save(p);
    }

    public synchronized void removeFolderState(String path) {
        Properties p = load();
        if (p.remove(path) != null) {
            save(p);
        }
    }

    private Properties load() {
        Properties p = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
        return p;
    }

    private void save(Properties p) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }
}
