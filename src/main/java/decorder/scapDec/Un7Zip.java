/*
 * Extracts a 7z or zip archive into a folder and reports it through one static ExtractEvents
 * object, which the listener methods, cancelTask and every extraction share. extract reads the
 * first two bytes to send zips to zip4j and opens anything else with Commons Compress. Both paths
 * do the same steps: a first pass over the entries builds the pipe-separated listing and the byte
 * total of the wanted entries, events.begin receives both, and a second pass in the same order
 * asks events.target for each output file and copies data through events.write. A missing or wrong
 * password becomes RESULT_PASSWORD instead of an exception.
 */
package decorder.scapDec;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.io.IOUtils;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.test.flashtest.zip.seven.ISevenNotify;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 7z extraction over Apache Commons Compress (with XZ for LZMA), in place of the app's native
 * 7-Zip bridge. One extraction at a time; its events go to the static listeners.
 */
public class Un7Zip {
    /**
     * Static, so a second extraction started while one runs would share this object's listeners
     * and cancelled flag.
     */
    private static final ExtractEvents events = new ExtractEvents();

    public static void clearListener() {
        events.clear();
    }

    public static void addListener(ISevenNotify listener) {
        events.add(listener);
    }

    /** Stops the running extraction after the block being written. */
    public static void cancelTask() {
        // extract reads this flag after its loop ends, and a false return from events.write ends
        // the run early with RESULT_CANCELLED.
        events.cancelled = true;
    }

    /**
     * Extracts the whole archive into outputPath: 0 done, 20 a password is needed or is wrong,
     * 255 cancelled. Other failures throw.
     */
    public static int extract(String archivePath, String outputPath, String password) throws IOException {
        return extract(archivePath, outputPath, password, null);
    }

    /**
     * As above, but only the entries whose listing index is in indices (all when null, none when
     * empty: the listing alone). Zips, which the native tool also read, go through zip4j.
     */
    public static int extract(String archivePath, String outputPath, String password, long[] indices) throws IOException {
        // A file starting with the bytes "PK" goes to zip4j whatever its extension is.
        if (isZip(archivePath)) {
            return extractZip(archivePath, outputPath, password, indices);
        }
        SevenZFile.Builder builder = SevenZFile.builder().setFile(new File(archivePath));
        // An empty password counts as none, so an encrypted archive then raises
        // PasswordRequiredException.
        if (password != null && password.length() > 0) {
            builder.setPassword(password.toCharArray());
        }
        try (SevenZFile archive = builder.get()) {
            List<String> listing = new ArrayList<>();
            long total = 0;
            int index = 0;
            for (SevenZArchiveEntry e : archive.getEntries()) {
                // Listing line: name|0|size|isDirectory|attributes|index, with 0 in the
                // packed-size field; a 10-byte "a.txt" at position 2 gives
                // "a.txt|0|10|0|<attributes>|2".
                listing.add(e.getName() + "|0|" + e.getSize() + "|" + (e.isDirectory() ? 1 : 0) + "|" + e.getWindowsAttributes() + "|" + index++);
                // index was already incremented inside the string above, so index - 1 is this
                // entry's position.
                if (ExtractEvents.wanted(indices, index - 1)) {
                    total += e.getSize();
                }
            }
            events.begin(total, listing.toArray(new String[0]));
            SevenZArchiveEntry entry;
            // Counted again from 0 while getNextEntry walks the entries in order, so the positions
            // passed to wanted match the listing.
            index = 0;
            while ((entry = archive.getNextEntry()) != null) {
                // A skipped entry is never read; the next getNextEntry call moves past it.
                if (!ExtractEvents.wanted(indices, index++)) {
                    continue;
                }
                File out = events.target(outputPath, entry.getName(), entry.isDirectory());
                // A null target ends the work on this entry, and a directory has no data to copy.
                if (out == null || entry.isDirectory()) {
                    continue;
                }
                // The loop variable is reassigned, so the lambda needs this effectively final
                // copy.
                SevenZArchiveEntry current = entry;
                if (!events.write(entry.getName(), out, os -> IOUtils.copy(archive.getInputStream(current), os))) {
                    return ExtractEvents.RESULT_CANCELLED;
                }
            }
            // A cancel that arrives after the last write still reports RESULT_CANCELLED.
            return events.cancelled ? ExtractEvents.RESULT_CANCELLED : ExtractEvents.RESULT_OK;
        } catch (PasswordRequiredException e) {
            return ExtractEvents.RESULT_PASSWORD;
        } catch (Exception e) {
            // with a password, a failed check or a broken stream means the password is wrong
            if (password != null && password.length() > 0) {
                return ExtractEvents.RESULT_PASSWORD;
            }
            // Non-IO exceptions are wrapped so that the method only throws IOException.
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
    }

    /**
     * A file shorter than two bytes gives -1 and is not a zip; a missing file throws from the
     * FileInputStream constructor.
     */
    private static boolean isZip(String archivePath) throws IOException {
        try (InputStream in = new FileInputStream(archivePath)) {
            return in.read() == 'P' && in.read() == 'K';
        }
    }

    private static int extractZip(String archivePath, String outputPath, String password, long[] indices) throws IOException {
        boolean hasPassword = password != null && password.length() > 0;
        try (ZipFile zip = new ZipFile(archivePath, hasPassword ? password.toCharArray() : null)) {
            List<FileHeader> headers = zip.getFileHeaders();
            String[] listing = new String[headers.size()];
            long total = 0;
            for (int i = 0; i < listing.length; i++) {
                FileHeader h = headers.get(i);
                // Zip listing line: name|compressedSize|size|isDirectory|0|index, with the
                // attribute field fixed at 0.
                listing[i] = h.getFileName() + "|" + h.getCompressedSize() + "|" + h.getUncompressedSize() + "|" + (h.isDirectory() ? 1 : 0) + "|0|" + i;
                if (ExtractEvents.wanted(indices, i)) {
                    total += h.getUncompressedSize();
                }
            }
            events.begin(total, listing);
            for (int i = 0; i < listing.length; i++) {
                FileHeader h = headers.get(i);
                // An unwanted entry gets null, so the same check below skips it.
                File out = ExtractEvents.wanted(indices, i) ? events.target(outputPath, h.getFileName(), h.isDirectory()) : null;
                if (out == null || h.isDirectory()) {
                    continue;
                }
                // Returns partway through the run, so entries already written stay on disk.
                if (h.isEncrypted() && !hasPassword) {
                    return ExtractEvents.RESULT_PASSWORD;
                }
                if (!events.write(h.getFileName(), out, os -> {
                    // Each entry's stream is opened and closed inside the write callback.
                    try (InputStream in = zip.getInputStream(h)) {
                        IOUtils.copy(in, os);
                    }
                })) {
                    return ExtractEvents.RESULT_CANCELLED;
                }
            }
            return events.cancelled ? ExtractEvents.RESULT_CANCELLED : ExtractEvents.RESULT_OK;
        } catch (ZipException e) {
            if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                return ExtractEvents.RESULT_PASSWORD;
            }
            // Other zip4j errors go up as the ZipException itself.
            throw e;
        } catch (IOException e) {
            // Rethrown as it is, so that only non-IO exceptions reach the wrapping catch below.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
