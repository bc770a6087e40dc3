/*
 * Wraps an SmbRandomAccessFile as an InputStream so a remote file can be streamed from any byte
 * offset. open or skipTo must run before any read, because they create the random-access file
 * lazily. Later skipTo calls reuse it and only seek.
 */
package app.share.http;

import java.io.IOException;
import java.io.InputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import org.test.flashtest.util.MIMETypeMap;

/**
 * Reads a remote SMB file from a chosen offset: open() starts at the beginning, skipTo(n) at byte n.
 */
public class SmbFileStream extends InputStream {
    private final SmbFile file;
    private final long length;
    private SmbRandomAccessFile raf;

    /**
     * The length is fetched once here and is not refreshed if the remote file changes.
     */
    public SmbFileStream(SmbFile file) throws IOException {
        this.file = file;
        this.length = file.length();
    }

    public long getLength() {
        return length;
    }

    public void open() throws IOException {
        skipTo(0);
    }

    public void skipTo(long offset) throws IOException {
        if (raf == null) {
            // Opened read-only, and only on the first call.
            raf = new SmbRandomAccessFile(file, "r");
        }
        raf.seek(offset);
    }

    public String getMimeType() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "movie.mkv" looks up "mkv"; a name with no dot, or an empty lookup result, falls back to
        // application/octet-stream.
        String type = dot < 0 ? "" : MIMETypeMap.getMimeType(name.substring(dot + 1));
        return type.length() > 0 ? type : "application/octet-stream";
    }

    @Override
    public int read() throws IOException {
        return raf.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = raf.read(b, off, len);
        // Zero or fewer bytes for a non-empty request is reported as -1, the InputStream
        // end-of-file signal; len 0 returns 0.
        return n <= 0 && len > 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        if (raf != null) {
            raf.close();
        }
    }
}
