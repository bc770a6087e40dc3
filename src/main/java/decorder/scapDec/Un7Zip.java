package decorder.scapDec;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.io.IOUtils;
import org.test.flashtest.zip.seven.ISevenNotify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 7z extraction over Apache Commons Compress (with XZ for LZMA), in place of the app's native
 * 7-Zip bridge. One extraction at a time; its events go to the static listeners.
 */
public class Un7Zip {
    private static final ExtractEvents events = new ExtractEvents();

    public static void clearListener() {
        events.clear();
    }

    public static void addListener(ISevenNotify listener) {
        events.add(listener);
    }

    /** Stops the running extraction after the block being written. */
    public static void cancelTask() {
        events.cancelled = true;
    }

    /**
     * Extracts the whole archive into outputPath: 0 done, 20 a password is needed or is wrong,
     * 255 cancelled. Other failures throw.
     */
    public static int extract(String archivePath, String outputPath, String password) throws IOException {
        SevenZFile.Builder builder = SevenZFile.builder().setFile(new File(archivePath));
        if (password != null && password.length() > 0) {
            builder.setPassword(password.toCharArray());
        }
        try (SevenZFile archive = builder.get()) {
            List<String> listing = new ArrayList<>();
            long total = 0;
            int index = 0;
            for (SevenZArchiveEntry e : archive.getEntries()) {
                listing.add(e.getName() + "|0|" + e.getSize() + "|" + (e.isDirectory() ? 1 : 0) + "|" + e.getWindowsAttributes() + "|" + index++);
                total += e.getSize();
            }
            events.begin(total, listing.toArray(new String[0]));
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                File out = events.target(outputPath, entry.getName(), entry.isDirectory());
                if (out == null || entry.isDirectory()) {
                    continue;
                }
                SevenZArchiveEntry current = entry;
                if (!events.write(entry.getName(), out, os -> IOUtils.copy(archive.getInputStream(current), os))) {
                    return ExtractEvents.RESULT_CANCELLED;
                }
            }
            return events.cancelled ? ExtractEvents.RESULT_CANCELLED : ExtractEvents.RESULT_OK;
        } catch (PasswordRequiredException e) {
            return ExtractEvents.RESULT_PASSWORD;
        } catch (Exception e) {
            // with a password, a failed check or a broken stream means the password is wrong
            if (password != null && password.length() > 0) {
                return ExtractEvents.RESULT_PASSWORD;
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }
}
