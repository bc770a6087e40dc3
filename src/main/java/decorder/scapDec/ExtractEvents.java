package decorder.scapDec;

import org.test.flashtest.zip.seven.ISevenNotify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners and cancel flag of one extraction engine (Un7Zip, UnRar), and the file writing
 * they share: entries stay inside the output folder, bytes and percent go to the listeners.
 */
class ExtractEvents {
    static final int RESULT_OK = 0;
    static final int RESULT_PASSWORD = 20;
    static final int RESULT_CANCELLED = 255;

    private final List<ISevenNotify> listeners = new CopyOnWriteArrayList<>();
    volatile boolean cancelled;
    private long totalBytes;
    private long doneBytes;

    /** Whether the entry of listing index i is asked for: all when indices is null. */
    static boolean wanted(long[] indices, long i) {
        if (indices == null) {
            return true;
        }
        for (long index : indices) {
            if (index == i) {
                return true;
            }
        }
        return false;
    }

    void add(ISevenNotify listener) {
        listeners.add(listener);
    }

    void clear() {
        listeners.clear();
    }

    /** Starts an extraction of totalBytes: clears an earlier cancel, sends the listing. */
    void begin(long totalBytes, String[] listing) {
        cancelled = false;
        this.totalBytes = totalBytes;
        doneBytes = 0;
        for (ISevenNotify l : listeners) {
            l.onListing(listing);
        }
    }

    /**
     * The file for entry name under outputPath, or null when the name leads outside it
     * ("../x"). Directories are made; parents of files too.
     */
    File target(String outputPath, String name, boolean directory) throws IOException {
        File root = new File(outputPath).getCanonicalFile();
        File out = new File(root, name.replace('\\', '/'));
        if (!out.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
            return null;
        }
        File dir = directory ? out : out.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return out;
    }

    /** What writes one entry's bytes into the stream it is given. */
    interface Body {
        void writeTo(OutputStream os) throws Exception;
    }

    /**
     * Writes one entry to out; false when cancelled on the way (the file stays as far as
     * written). Failures of body come back as they are, IOExceptions as such.
     */
    boolean write(String name, File out, Body body) throws Exception {
        for (ISevenNotify l : listeners) {
            l.onFileStart(name);
        }
        try (OutputStream os = new FileOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                super.write(b, off, len);
                doneBytes += len;
                for (ISevenNotify l : listeners) {
                    l.onWrite(len);
                    l.onProgress(totalBytes > 0 ? (int) (doneBytes * 100 / totalBytes) : 0);
                }
            }

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }
        }) {
            body.writeTo(os);
        } catch (Exception e) {
            if (cancelled) {
                return false;
            }
            throw e;
        }
        for (ISevenNotify l : listeners) {
            l.onFileEnd(name);
        }
        return !cancelled;
    }
}
