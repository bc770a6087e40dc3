package app.share.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.test.flashtest.util.LogUtil;

/**
 * A small HTTP server on the loopback address, for handing files to a player on the same device.
 * It listens from construction (port 0 picks a free port, kept in port); each request is answered
 * by serve() with the request line's URI and method, the headers (names lower-cased) and the query
 * parameters, on its own thread, and the connection is closed after the answer.
 */
public class HttpServer {
    protected int port;
    protected final File wwwroot;
    private final ServerSocket serverSocket;

    public HttpServer(int port, File wwwroot) throws IOException {
        this.wwwroot = wwwroot;
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = serverSocket.getLocalPort();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        Thread c = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                answer(s);
                            }
                        }, "share-http-connection");
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) {
                        if (!serverSocket.isClosed()) {
                            LogUtil.e(e);
                        }
                    }
                }
            }
        }, "share-http-accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Without an override every request is answered 404.
     */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        return new Response("404 Not Found", "text/plain", null);
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    private void answer(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null) {
                return;
            }
            String[] parts = line.trim().split(" ");
            String method = parts[0].toUpperCase(Locale.US);
            String uri = parts.length > 1 ? parts[1] : "/";
            Properties parms = new Properties();
            int q = uri.indexOf('?');
            if (q >= 0) {
                for (String pair : uri.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                uri = uri.substring(0, q);
            }
            uri = URLDecoder.decode(uri, "UTF-8");
            Properties header = new Properties();
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    header.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
            }
            Response r = serve(uri, method, header, parms, new Properties());
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 16 * 1024);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append("\r\n");
            if (r.mimeType != null) {
                head.append("Content-Type: ").append(r.mimeType).append("\r\n");
            }
            for (String[] h : r.headers) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            if (r.data != null && !"HEAD".equals(method)) {
                try {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = r.data.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    r.data.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            LogUtil.e(e);
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') sb.append((char) c);
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /**
     * An answer: status line text such as "200 OK", MIME type, body stream (may be null) and extra
     * headers.
     */
    public static class Response {
        final String status;
        final String mimeType;
        final InputStream data;
        final List<String[]> headers = new ArrayList<String[]>();

        public Response(String status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            headers.add(new String[]{name, value});
        }
    }
}
