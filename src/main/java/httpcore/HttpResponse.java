/*
 * Builds and sends the answer to one request over a socket. Status and headers are only collected
 * until the first getOutputStream call, which writes the head once into a 16 KB buffer on the
 * socket; headers set after that never reach the client. close flushes that buffer, writing the
 * head if no body was asked for, and then closes the socket.
 */
package httpcore;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The answer to one request. The status and headers are sent when the body stream is first asked
 * for (or at close); close ends the exchange and the connection.
 */
public class HttpResponse {
    private final Socket socket;
    private int code = 200;
    private String text = "OK";
    private final List<String[]> headers = new ArrayList<String[]>();
    private OutputStream body;
    private boolean closed;

    public HttpResponse(Socket socket) {
        this.socket = socket;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public synchronized void setHeader(String name, String value) {
        // Removes every earlier header with the same name, ignoring case, so setHeader leaves
        // exactly one, while addHeader keeps duplicates.
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
        headers.add(new String[]{name, value});
    }

    public synchronized void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void setLongHeader(String name, long value) {
        setHeader(name, String.valueOf(value));
    }

    public void setDateHeader(String name, long time) {
        // A new formatter is made on each call; the US locale gives English day and month names,
        // and the GMT zone matches the literal suffix.
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        setHeader(name, f.format(new Date(time)));
    }

    /**
     * The connection is closed after each exchange, so "Connection: close" replaces whatever the
     * handler set.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        if (body == null) {
            setHeader("Connection", "close");
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(text).append("\r\n");
            for (String[] h : headers) {
                head.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            head.append("\r\n");
            body = new BufferedOutputStream(socket.getOutputStream(), 16 * 1024);
            body.write(head.toString().getBytes("UTF-8"));
        }
        return body;
    }

    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            getOutputStream().flush();
        } finally {
            // The socket is closed even when the flush fails; the closed flag makes later calls do
            // nothing.
            socket.close();
        }
    }
}
