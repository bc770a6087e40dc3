package org.nornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.nornevio.com.enterprisedt.net.ftp.FTPFile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.ftp.db.StatusListener;
import callback.ResultCallback;
import tasks.DeleteTask;
import tasks.DownloadTask;
import tasks.SelectedItem;
import tasks.UploadTask;

/**
 * The FTP client jobs against Apache FtpServer on 127.0.0.1: connect, list, download, upload and
 * delete through the session and its tasks, with the first commit's progress dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    FtpServer server;
    File home;
    FtpSession session;
    final List<String> messages = new ArrayList<>();
    final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setFile(tmp.newFile("users.properties"));
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        session = new FtpSession(host, new StatusListener() {
            public void onError(String message) {
                errors.add(message);
            }

            public void onMessage(String message) {
                messages.add(message);
            }
        });
        session.connect("127.0.0.1", port, "tester", "secret", "UTF-8");
        awaitReports(1);
        assertTrue(session.isReady());
        assertEquals("/", session.currentPath());
    }

    @After
    public void tearDown() {
        if (session != null) {
            session.disconnect();
        }
        server.stop();
    }

    void awaitReports(int count) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (messages.size() + errors.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, messages.size() + errors.size());
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    ArrayList<FTPFile> listCurrent() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        session.open(null, new ResultCallback<Object>() {
            public void run(Object list) {
                result.set(list);
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        @SuppressWarnings("unchecked")
        ArrayList<FTPFile> list = (ArrayList<FTPFile>) result.get();
        return list;
    }

    @Test
    public void listDownloadUploadAndDelete() throws Exception {
        write(new File(home, "a.txt"), "alpha");
        write(new File(home, "docs/b.txt"), "beta");
        write(new File(home, "docs/inner/c.txt"), "gamma");
        ArrayList<FTPFile> list = listCurrent();
        assertEquals(2, list.size());
        FTPFile a = list.get(list.get(0).getName().equals("a.txt") ? 0 : 1);
        assertTrue(a.isFile());
        assertEquals(5, a.size());

        File local = tmp.newFolder("local");
        session.execute(new DownloadTask(new ArrayList<>(Arrays.asList(new SelectedItem("a.txt", 4, 5), new SelectedItem("docs", 2))), local.getAbsolutePath()));
        awaitReports(2);
        assertEquals("alpha", read(new File(local, "a.txt")));
        assertEquals("gamma", read(new File(local, "docs/inner/c.txt")));

        write(new File(local, "up/y.txt"), "why");
        write(new File(local, "x.txt"), "ex");
        session.execute(new UploadTask(new ArrayList<>(Arrays.asList(new SelectedItem(new File(local, "x.txt").getPath(), 4),
                new SelectedItem(new File(local, "up").getPath(), 2))), session.currentPath()));
        awaitReports(3);
        assertEquals("ex", read(new File(home, "x.txt")));
        assertEquals("why", read(new File(home, "up/y.txt")));

        session.execute(new DeleteTask(new ArrayList<>(Arrays.asList(new SelectedItem("a.txt", 4), new SelectedItem("docs", 2)))));
        awaitReports(4);
        assertFalse(new File(home, "a.txt").exists());
        assertFalse(new File(home, "docs").exists());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void failedCommandReachesTheStatusListener() throws Exception {
        session.execute(new DeleteTask(new ArrayList<>(Collections.singletonList(new SelectedItem("missing.txt", 4)))));
        awaitReports(2);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("missing.txt"));
    }
}
