package otgstream;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.otg.OtgFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Streams one file of a USB (OTG) drive to a player: a small HTTP server on this device
 * (127.0.0.1, a free port) answers every GET with the file's content, until cancel.
 * cacheDir is where the player may keep what it buffers.
 */
public class CancellableJob {
    private final OtgFile file;
    private final ServerSocket server;

    public CancellableJob(File cacheDir, OtgFile file) throws java.io.IOException {
        this.file = file;
        server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "OtgStream");
        t.setDaemon(true);
        t.start();
    }

    public String getStreamUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + android.net.Uri.encode(file.getName());
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                BufferedReader req = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                // the request line and headers end with an empty line
                String line;
                while ((line = req.readLine()) != null && !line.isEmpty()) {
                    LogUtil.d("CancellableJob", line);
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                try (InputStream in = org.test.flashtest.ImageViewerApp.appContext.getContentResolver().openInputStream(file.getUri())) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.flush();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    LogUtil.e(e);
                }
            }
        }
    }

    public void cancel() {
        try {
            server.close();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }
}
