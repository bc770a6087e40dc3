package fs.entry;

import java.io.File;
import java.io.Serializable;

/**
 * One item of the trash can to be put back: the file in the trash and the path it came from.
 * Serializable, so that a list of them can be handed to HiddenzoneService through a cache file.
 */
public class RestoreItem implements Serializable {
    private final File file;
    private final String targetPath;

    public RestoreItem(File file, String targetPath) {
        this.file = file;
        this.targetPath = targetPath;
    }

    public File getFile() {
        return file;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }
}
