package archive;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.test.flashtest.util.LogUtil;

import java.io.File;

/**
 * Checks that a file (a self-extracting .exe, say) holds a 7-Zip archive with at least one entry.
 */
public class ArchiveChecker {
    private final String path;

    public ArchiveChecker(String path) {
        this.path = path;
    }

    public boolean check() {
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(new File(path)).get()) {
            return sevenZ.getNextEntry() != null;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }
}
