package archive;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;

/**
 * Checks that a file (a self-extracting .exe, say) holds a readable zip.
 */
public class ZipExtractor {
    private final File file;

    public ZipExtractor(File file) {
        this.file = file;
    }

    /**
     * Throws when the file is not a zip or its directory cannot be read.
     */
    public void verify() throws ZipException {
        try (ZipFile zip = new ZipFile(file)) {
            if (!zip.isValidZipFile() || zip.getFileHeaders().isEmpty()) {
                throw new ZipException("not a zip archive: " + file.getName());
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }
}
