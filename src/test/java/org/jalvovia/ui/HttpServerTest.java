package org.jalvovia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import org.dalvero.zipperplus7.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storage.AppPaths;

/**
 * Sharing the device's files over the app's HTTP server: HttpServerActivity starts
 * HttpServerService on a free local port, and a client uploads (whole and in chunks, as plupload
 * sends them), fetches the web assets and browses and downloads folders.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    /**
     * Gives each test fresh folders for uploads and downloads, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Picked in setUp and typed into the port field, so every URL below targets it.
     */
    int port;
    /**
     * Non-null while the test's service is alive; tearDown destroys it, and a test that stops the
     * service itself sets this to null.
     */
    ServiceController<HttpServerService> service;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the OS choose a free port; closing the socket releases it for the
        // service to use.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    void startFromScreen() throws Exception {
        HttpServerActivity screen = Robolectric.buildActivity(HttpServerActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.portEt)).setText(String.valueOf(port));
        screen.findViewById(R.id.startBtn).performClick();
        // The Start button only sends a start-service intent; Robolectric records it, and the test
        // builds the service from it by hand.
        Intent start = shadowOf(screen).getNextStartedService();
        assertEquals(HttpServerService.class.getName(), start.getComponent().getClassName());
        // create(), then startCommand with flags 0 and start id 1.
        service = Robolectric.buildService(HttpServerService.class, start).create().startCommand(0, 1);
        // Connects every 50 ms for up to 60 s, because the port may not accept connections at
        // once; after the deadline the last connect error is rethrown.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Any status other than 200 fails here, before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    int post(String query, String fileName, byte[] data) throws Exception {
        // The boundary takes nanoTime, which differs from call to call, so no two requests share
        // one.
        String boundary = "----plupload" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/plupload/fileupload.do?" + query).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The body has two parts, a name field and the file with its bytes; the closing boundary
        // follows its own CRLF, which is not part of the data.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + fileName + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Sends a Content-Length equal to the body size instead of chunked transfer encoding.
        c.setFixedLengthStreamingMode(body.size());
        try (OutputStream os = c.getOutputStream()) {
            body.writeTo(os);
        }
        int code = c.getResponseCode();
        // Reads the response to the end before returning the status.
        readAll(c.getInputStream());
        return code;
    }

    static byte[] readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /** The upload runs on the server's worker threads; wait until the file has its bytes. */
    static void awaitSize(File f, long size) throws Exception {
        // Polls every 20 ms for up to 60 s, idling the main looper between checks; on timeout it
        // returns quietly, so the caller's content check fails instead.
        long end = System.currentTimeMillis() + 60000;
        while ((!f.exists() || f.length() < size) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void sharedFolderTakesUploadsAndServesFiles() throws Exception {
        startFromScreen();
        assertTrue(HttpServerService.isRunning());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted with id 3 carries the server address with the chosen port.
        Notification n = shadowOf(nm).getNotification(3);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("http://127.0.0.1:" + port));

        File dir = tmp.newFolder("inbox");
        String query = "dir=" + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8");
        // The data holds a CRLF followed by --, which the server must not treat as a boundary.
        byte[] data = "uploaded through the browser\r\n--not a boundary".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, post(query, "note.txt", data));
        File note = new File(dir, "note.txt");
        awaitSize(note, data.length);
        assertEquals(new String(data, StandardCharsets.UTF_8), new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));

        // the web pages are served from the app's web folder
        File page = new File(AppPaths.rootDir, "plupload/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html>upload</html>".getBytes(StandardCharsets.UTF_8));
        assertEquals("<html>upload</html>", get("/plupload/index.html"));

        // other paths browse the device: the folder lists the upload, the file downloads
        assertTrue(get(dir.getAbsolutePath() + "/").contains("note.txt"));
        assertEquals(new String(data, StandardCharsets.UTF_8), get(note.getAbsolutePath()));

        // A new screen's Stop button sends a start-service intent carrying the stop extra; the
        // test then destroys the service by hand, and isRunning reads false.
        HttpServerActivity screen = Robolectric.buildActivity(HttpServerActivity.class).setup().get();
        screen.findViewById(R.id.stopBtn).performClick();
        assertTrue(shadowOf(screen).getNextStartedService().getBooleanExtra("stop", false));
        service.destroy();
        service = null;
        assertFalse(HttpServerService.isRunning());
    }

    /** A folder page links a file whose name holds a space and a # so that the link downloads it. */
    @Test
    public void folderLinkOpensFileWithSpaceAndHash() throws Exception {
        startFromScreen();
        File dir = tmp.newFolder("share");
        Files.write(new File(dir, "a #1.txt").toPath(), "one".getBytes(StandardCharsets.UTF_8));
        // Takes the href of the .txt link exactly as the page wrote it and requests it unchanged,
        // so the page's encoding of the space and # must be one the server decodes back.
        Matcher link = Pattern.compile("href=\"([^\"]*\\.txt)\"").matcher(get(dir.getAbsolutePath() + "/"));
        assertTrue(link.find());
        assertEquals("one", get(link.group(1)));
    }

    @Test
    public void chunkedUploadIsJoinedInOrder() throws Exception {
        startFromScreen();
        File dir = tmp.newFolder("chunks");
        // chunks=3 and filesize=9 announce three 3-byte parts; each post adds chunk=i.
        String base = "dir=" + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8") + "&chunks=3&filesize=9";
        File joined = new File(dir, "big.bin");
        String[] parts = {"abc", "def", "ghi"};
        for (int i = 0; i < parts.length; i++) {
            assertEquals(200, post(base + "&chunk=" + i, "big.bin", parts[i].getBytes(StandardCharsets.UTF_8)));
            // Waits for 3, 6 and then 9 bytes before the next part is sent, so the parts arrive in
            // order.
            awaitSize(joined, 3L * (i + 1));
        }
        assertEquals("abcdefghi", new String(Files.readAllBytes(joined.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadKeepsAKoreanNameAndAPlusInThePath() throws Exception {
        startFromScreen();
        File dir = tmp.newFolder("names");
        byte[] data = "memo".getBytes(StandardCharsets.UTF_8);
        // URLEncoder encodes only the folder path; the file name goes raw as UTF-8 in the
        // multipart headers.
        assertEquals(200, post("dir=" + URLEncoder.encode(dir.getAbsolutePath(), "UTF-8"), "메모+1.txt", data));
        File memo = new File(dir, "메모+1.txt");
        awaitSize(memo, data.length);
        assertTrue(memo.exists());
        // The Korean part is percent-encoded but the + is sent as is, so the server must read it
        // as a plus, not a space, to find the file.
        assertEquals("memo", get(dir.getAbsolutePath() + "/" + URLEncoder.encode("메모", "UTF-8") + "+1.txt"));
    }
}
