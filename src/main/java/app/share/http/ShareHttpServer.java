/*
 * Serves SMB files to HTTP clients by matching the last segment of the request URI against file
 * names. setFiles supplies the candidates, and serve checks the single file first, then scans the
 * list. A range request with a positive start offset gets a 206 stream from that offset to the end
 * of the file. Any other found file is sent whole with 200, and an IOException becomes 403.
 */
package app.share.http;

import android.os.Environment;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import jcifs.smb.SmbFile;

import org.test.flashtest.util.LogUtil;

/** Serving files from SMB server */
public class ShareHttpServer extends HttpServer {
    private static Pattern mediaPattern;
    private SmbFile file;
    protected List<SmbFile> files;

    protected ShareHttpServer(int port) throws IOException {
        super(port, Environment.getExternalStorageDirectory());
    }

    public ShareHttpServer() throws IOException {
        this(0);
    }

    /**
     * Returns the text after the last slash, or the whole path if it has no slash. For example,
     * "/music/a.mp3" gives "a.mp3", while null or a one-character path such as "/" gives null.
     */
    public static String getFileName(String path) {
        if (path == null || path.length() < 2)
            return null;
        int pos = path.lastIndexOf('/');
        if (pos == -1) {
            return path;
        } else {
            return path.substring(pos + 1);
        }
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        Response response;
        try {
            String fileName = getFileName(uri);

            SmbFile file = null;
            // Files are matched by name only, so the single file wins over a list entry with the
            // same name, and among duplicate names in the list the first one is used.
            if (this.file != null && this.file.getName().equals(fileName)) {
                file = this.file;
            } else if (this.files != null) {
                for (SmbFile smb : this.files) {
                    if (smb != null && smb.getName().equals(fileName)) {
                        file = smb;
                        break;
                    }
                }
            }

            if (file == null) {
                response = new Response("404 Not Found", "text/plain", null);
            } else {
                // Support streaming the file
                String range = header.getProperty("range");

                long startFrom = 0;
                // A value of -1 means the client gave no end offset.
                long endAt = -1;
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        // A suffix range like "bytes=-500" has its dash at index 0, so it is
                        // skipped and the whole file is sent. For "bytes=100-", startFrom becomes
                        // 100 before parsing the empty end throws, so the end stays -1.
                        if (minus > 0) {
                            try {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
                LogUtil.d("Explorer", "Request: " + range + " from: " + startFrom + ", to: " + endAt);

                SmbFileStream sis = new SmbFileStream(file);

                long wholeLength = sis.getLength();

                // A range starting at 0 takes the 200 branch and sends the whole file.
                if (range != null && startFrom > 0) {
                    if (startFrom >= wholeLength) {
                        response = new Response("416 Requested Range Not Satisfiable", "text/plain", null);
                        response.addHeader("Content-Range", "bytes */" + wholeLength);
                    } else {
                        if (endAt < 0) {
                            endAt = wholeLength - 1;
                        }
                        // The rest of the file from the start offset is sent
                        long newLen = wholeLength - startFrom;
                        if (newLen < 0) {
                            newLen = 0;
                        }
                        long dataLen = newLen;

                        LogUtil.d("Explorer", "start=" + startFrom + ", endAt=" + endAt + ", newLen=" + newLen);

                        sis.skipTo(startFrom);
                        LogUtil.d("Explorer", "Skipped " + startFrom + " bytes");

                        response = new Response("206 Partial Content", sis.getMimeType(), sis);
                        response.addHeader("Content-length", "" + dataLen);
                        response.addHeader("Content-Range", "bytes " + startFrom + "-" + (wholeLength - 1) + "/" + wholeLength);
                    }
                } else {
                    sis.open();
                    response = new Response("200 OK", sis.getMimeType(), sis);
                    response.addHeader("Content-Length", "" + wholeLength);
                }
            }
        } catch (IOException ioe) {
            LogUtil.e(ioe);
            response = new Response("403 Forbidden", "text/plain", null);
        }

        // Added to every response, including the 404, 403 and 416 errors.
        response.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests
        return response;
    }

    public String getBaseUrl() {
        // Uses the loopback address, so the URL only works for clients on the same device.
        return "http://127.0.0.1:" + port;
    }

    /**
     * Replaces both lookup sources at once, and either one may be null.
     */
    public void setFiles(SmbFile file, List<SmbFile> filesList) {
        this.file = file;
        this.files = filesList;
    }

    static {
        mediaPattern = Pattern.compile("^.*\\.(?i)(mp3|wma|wav|aac|ogg|m4a|flac|mp4|avi|mpg|mpeg|3gp|3gpp|mkv|flv|rmvb)$");
    }

}
