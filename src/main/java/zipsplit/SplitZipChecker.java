package zipsplit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;

/**
 * Tells whether a .zip is the last part of a split zip (name.z01, name.z02, ..., name.zip).
 */
public class SplitZipChecker {
    private final File file;

    public SplitZipChecker(File file) {
        this.file = file;
    }

    public boolean isSplitArchive() throws ZipException {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.isSplitArchive();
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }
}
