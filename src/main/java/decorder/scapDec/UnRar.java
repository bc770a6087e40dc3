package decorder.scapDec;

import com.github.junrar.Archive;
import com.github.junrar.exception.CrcErrorException;
import com.github.junrar.exception.UnsupportedRarEncryptedException;
import com.github.junrar.exception.WrongPasswordException;
import com.github.junrar.rarfile.FileHeader;
import org.test.flashtest.zip.seven.ISevenNotify;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RAR (up to version 4) extraction over junrar, in place of the app's native UnRAR bridge. One
 * extraction at a time; its events go to the static listeners.
 */
public class UnRar {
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
        return extract(archivePath, outputPath, password, null);
    }

    /** As above, but only the entries whose listing index is in indices (all when null, none when empty). */
    public static int extract(String archivePath, String outputPath, String password, long[] indices) throws IOException {
        boolean hasPassword = password != null && password.length() > 0;
        try (Archive archive = new Archive(new File(archivePath), hasPassword ? password : null)) {
            if (archive.isPasswordProtected() && !hasPassword) {
                return ExtractEvents.RESULT_PASSWORD;
            }
            List<String> listing = new ArrayList<>();
            List<FileHeader> headers = archive.getFileHeaders();
            long total = 0;
            for (int i = 0; i < headers.size(); i++) {
                FileHeader h = headers.get(i);
                if (h.isEncrypted() && !hasPassword) {
                    return ExtractEvents.RESULT_PASSWORD;
                }
                listing.add(h.getFileName() + "|" + h.getFullPackSize() + "|" + h.getFullUnpackSize() + "|" + (h.isDirectory() ? 1 : 0)
                        + "|" + h.getFileAttr() + "|" + (h.isEncrypted() ? 1 : 0) + "|" + i);
                if (ExtractEvents.wanted(indices, i)) {
                    total += h.getFullUnpackSize();
                }
            }
            events.begin(total, listing.toArray(new String[0]));
            for (int i = 0; i < headers.size(); i++) {
                FileHeader h = headers.get(i);
                if (!ExtractEvents.wanted(indices, i)) {
                    continue;
                }
                File out = events.target(outputPath, h.getFileName(), h.isDirectory());
                if (out == null || h.isDirectory()) {
                    continue;
                }
                if (!events.write(h.getFileName(), out, os -> archive.extractFile(h, os))) {
                    return ExtractEvents.RESULT_CANCELLED;
                }
            }
            return ExtractEvents.RESULT_OK;
        } catch (WrongPasswordException | UnsupportedRarEncryptedException e) {
            return ExtractEvents.RESULT_PASSWORD;
        } catch (CrcErrorException e) {
            if (hasPassword) {
                return ExtractEvents.RESULT_PASSWORD;
            }
            throw new IOException(e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
