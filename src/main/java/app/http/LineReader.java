/*
 * Reads a stream one byte at a time into a caller's buffer, one line per call.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;

public class LineReader {

    private InputStream input;

    public LineReader(InputStream input) {
        this.input = input;
    }

    /**
     * Returns the count including any '\n', stopping at len. It returns -1 only at end of stream
     * with nothing read.
     */
    public int readLine(byte[] buf, int off, int len) throws IOException {
        int c;
        int i = 0;
        if (len <= 0) return 0;
        while ((c = input.read()) != -1) {
            buf[off++] = (byte) c;
            i++;
            if (c == '\n' || (i == len)) break;
        }
        return (i > 0) ? i : -1;
    }

}
