/*
 * Parses one HTTP/1.x request directly from a connection's input stream. read takes the request
 * line, splits off and decodes the query, and collects the header lines up to the blank line. It
 * then bounds the rest of the stream to Content-Length with LimitedInputStream and, by
 * Content-Type, hands it to readMultipart or decodeForm; both fill the shared RequestParams.
 * readLine and copyUntil read one byte at a time, so neither takes bytes past the line end or
 * delimiter where it stops, which lets the multipart parser switch between them on the same
 * stream.
 */
package httpcore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One HTTP/1.x request read from a connection: method, path, headers, query parameters and, for a
 * POST, the body's form fields and uploaded parts (multipart/form-data files go to temporary
 * files).
 */
public class HttpRequest {
    private String method;
    private String rawPath;
    private RequestPath path;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final RequestParams params = new RequestParams();
    /**
     * Zero when the header is missing or is not a number, which makes the body empty.
     */
    private long contentLength;

    /**
     * Reads the request head and body; null when the connection ends before a request line.
     */
    public static HttpRequest read(InputStream in, File tempDir) throws IOException {
        String line = readLine(in);
        if (line == null || line.trim().length() == 0) {
            return null;
        }
        HttpRequest r = new HttpRequest();
        String[] first = line.trim().split(" ");
        if (first.length < 2) {
            throw new IOException("Bad request line: " + line);
        }
        r.method = first[0].toUpperCase(Locale.US);
        String target = first[1];
        int q = target.indexOf('?');
        if (q >= 0) {
            decodeForm(target.substring(q + 1), r.params.values);
            target = target.substring(0, q);
        }
        // Plus signs are escaped first so that URLDecoder keeps them literal in the path:
        // "/a+b%20c" becomes "/a+b c", whereas query and form values still decode '+' as a space.
        r.rawPath = URLDecoder.decode(target.replace("+", "%2B"), "UTF-8");
        r.path = new RequestPath(r.rawPath);
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are lower-cased for lookup, and a repeated header keeps only its last
                // value; a line without a colon, or starting with one, is skipped.
                r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        try {
            r.contentLength = Long.parseLong(r.headers.get("content-length"));
        } catch (Exception e) {
            r.contentLength = 0;
        }
        // Bounding the stream makes the body parsers see end of stream after Content-Length bytes
        // instead of waiting on the connection for more.
        InputStream body = new LimitedInputStream(in, r.contentLength);
        String type = r.headers.get("content-type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data") && type.contains("boundary=")) {
            // Example: 'multipart/form-data; boundary="xyz"; charset=utf-8' leaves '"xyz";
            // charset=utf-8' after "boundary=", which loses its quotes and is cut at ';' to xyz.
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            r.readMultipart(body, boundary, tempDir);
        } else if (type != null && type.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) {
            // The whole body is buffered in memory before decoding; any other content type leaves
            // the body unread.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(body, bytes);
            decodeForm(bytes.toString("UTF-8"), r.params.values);
        }
        return r;
    }

    public String getMethod() {
        return method;
    }

    public RequestPath getPath() {
        return path;
    }

    public String getParameter(String name) {
        return params.values.get(name);
    }

    public RequestParams getParams() {
        return params;
    }

    public long getContentLength() {
        return contentLength;
    }

    /** The headers by lower-cased name. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The query parameters and the body's text fields by name. */
    public Map<String, String> getParameters() {
        return params.values;
    }

    /**
     * The languages of Accept-Language in the client's order, e.g. "ko-KR,en;q=0.8" gives ko_KR
     * and en.
     */
    public List<Locale> getLocales() {
        List<Locale> list = new ArrayList<Locale>();
        String value = headers.get("accept-language");
        if (value != null) {
            for (String item : value.split(",")) {
                String tag = item.split(";")[0].trim();
                if (tag.length() > 0 && !tag.equals("*")) {
                    list.add(Locale.forLanguageTag(tag));
                }
            }
        }
        return list;
    }

    private static void decodeForm(String text, Map<String, String> into) throws IOException {
        // Empty pairs, as in "a=1&&b=2", are skipped, and a key without '=' maps to "", so
        // "flag&x=1" gives flag="" and x="1".
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void readMultipart(InputStream body, String boundary, File tempDir) throws IOException {
        // The first boundary has no leading CRLF because it opens the body; every later one
        // includes the CRLF that ends the previous part's data, so that CRLF is not stored in the
        // part.
        byte[] first = ("--" + boundary).getBytes("ISO-8859-1");
        byte[] next = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        if (!copyUntil(body, first, null)) {
            return;
        }
        while (true) {
            // The two bytes after a boundary tell whether another part follows (CRLF) or the body
            // ends ("--" or anything else).
            int a = body.read(), b = body.read();
            if (a != '\r' || b != '\n') {
                return; // "--" ends the body
            }
            String name = null, fileName = null, line;
            while ((line = readLine(body)) != null && line.length() > 0) {
                if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
                    name = dispositionValue(line, "name");
                    fileName = dispositionValue(line, "filename");
                }
            }
            // A part counts as a file when its Content-Disposition has a filename, even an empty
            // one; its data goes to a temp file instead of memory.
            if (fileName != null) {
                File file = File.createTempFile("upload", ".part", tempDir);
                file.deleteOnExit();
                OutputStream out = new FileOutputStream(file);
                boolean more;
                try {
                    more = copyUntil(body, next, out);
                } finally {
                    out.close();
                }
                params.parts.add(new UploadPart(name, fileName, file, null));
                if (!more) {
                    return;
                }
            } else {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                boolean more = copyUntil(body, next, value);
                params.parts.add(new UploadPart(name, null, null, value.toByteArray()));
                if (name != null) {
                    params.values.put(name, value.toString("UTF-8"));
                }
                if (!more) {
                    return;
                }
            }
        }
    }

    private static String dispositionValue(String line, String key) {
        for (String item : line.split(";")) {
            String t = item.trim();
            // A key matches only at the start of a ';' item, so "name" does not match
            // filename="a.txt", and quotes are stripped only when they enclose the value.
            if (t.startsWith(key + "=")) {
                String v = t.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    /**
     * Copies bytes to out (when not null) until the delimiter, which is consumed; false when the
     * stream ended first. Partial matches are tracked with the KMP failure table.
     */
    static boolean copyUntil(InputStream in, byte[] delim, OutputStream out) throws IOException {
        // fail[i] is the length of the longest proper prefix of delim that is also a suffix of
        // delim[0..i].
        int[] fail = new int[delim.length];
        for (int i = 1, k = 0; i < delim.length; i++) {
            while (k > 0 && delim[i] != delim[k]) k = fail[k - 1];
            if (delim[i] == delim[k]) k++;
            fail[i] = k;
        }
        int j = 0, c;
        while ((c = in.read()) != -1) {
            // On a mismatch after j matched bytes, all but the still-usable prefix fail[j-1] are
            // data. Example: delim "\r\n--b" and input "\r\n\r\n--b": the third byte fails at j=2,
            // fail[1]=0, so "\r\n" is written and matching restarts on that byte.
            while (j > 0 && (byte) c != delim[j]) {
                int keep = fail[j - 1];
                if (out != null) out.write(delim, 0, j - keep);
                j = keep;
            }
            if ((byte) c == delim[j]) {
                if (++j == delim.length) {
                    return true;
                }
            } else if (out != null) {
                out.write(c);
            }
        }
        // At end of stream a partial delimiter match is data too, so the matched bytes are written
        // out.
        if (out != null) out.write(delim, 0, j);
        return false;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // A '\r' is dropped wherever it appears in the line, not only before the '\n'.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.write(c);
        }
        // Only a line cut off by end of stream with no bytes gives null; an empty line before '\n'
        // gives "", which marks the end of a header block.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("UTF-8");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** The body: at most Content-Length bytes of the connection. */
    static class LimitedInputStream extends InputStream {
        private final InputStream in;
        private long left;

        LimitedInputStream(InputStream in, long length) {
            this.in = in;
            this.left = length;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) return -1;
            int c = in.read();
            if (c >= 0) left--;
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            // A bulk read is capped at the bytes left, so it never takes data past the body.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
    }
}
