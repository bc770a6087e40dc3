package zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;

import zipmodel.ZipOptions;

/**
 * Writes a zip file over zip4j.
 */
public class ZipWriter {
    private final File zipFile;

    public ZipWriter(File zipFile) {
        this.zipFile = zipFile;
    }

    /** Adds the folder with all it holds, under its own name. */
    public void addFolder(File folder, ZipOptions options) throws ZipException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            zip.addFolder(folder, options);
        } catch (ZipException e) {
            throw e;
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }
}
