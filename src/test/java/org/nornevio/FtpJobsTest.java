/*
 * Drives the FTP client end to end under Robolectric against a real Apache FtpServer that each
 * test starts and stops. setUp takes a free local port, saves one user whose home is a temporary
 * folder, and starts the server. tearDown disconnects the remote-site session if a test opened
 * one, then stops the server. connect adds a server on the list screen, taps its row and builds
 * the remote-site activity from the intent that tap started, keeping it in site. Results are not
 * asserted at once: waitFor re-checks a condition while running queued main-thread work, then
 * tests check adapter rows, status text and files on both sides.
 */
package org.nornevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dalvero.zipperplus7.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import app.ftp.db.FtpDatabase;
import prefs.PrefUtil;

/**
 * The FTP client's jobs through its screens, started as the start page starts them, against
 * Apache FtpServer on 127.0.0.1 (a free port, typed into the saved server): keep the server list,
 * browse the remote site, download, upload and delete, and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpJobsTest {
    /**
     * Holds the server's home, its users file and the local download and upload folders, so each
     * test starts from empty folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started at the end of setUp and stopped in tearDown.
     */
    FtpServer server;
    /**
     * The FTP user's home directory, and so the remote root "/": tests put files here to be listed
     * and read it back after uploads and deletes.
     */
    File home;
    /**
     * The free port found in setUp; the server listens on it, and connect types it into the server
     * form.
     */
    int port;
    /**
     * Set only by connect; it stays null in tests that never reach the remote site, and tearDown
     * skips the disconnect then.
     */
    FtpRemoteSiteActivity site;

    @Before
    public void setUp() throws Exception {
        home = tmp.newFolder("home");
        // Port 0 makes the system pick a free port. The probe socket is closed before the FTP
        // listener binds, so the listener can take the port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Listens on loopback only, the same host that connect types into the form.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The user manager keeps its users in this temporary properties file, so save writes
        // there.
        users.setFile(tmp.newFile("users.properties"));
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission is the user's only authority; the server needs it to accept the uploads
        // and deletes in downloadsUploadsAndDeletes.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        // The "tester"/"secret" pair must match what fillAndSave and connect type;
        // connect("wrong") relies on the mismatch.
        userManager.save(user);
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
    }

    @After
    public void tearDown() {
        // site is null when the test never connected.
        if (site != null) {
            site.session.disconnect();
        }
        server.stop();
    }

    /**
     * Creates missing parent folders first, so nested paths such as "docs/inner/c.txt" can be
     * written in one call.
     */
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls for up to 60 seconds, idling the main looper and sleeping 10 ms each round so that
     * queued callbacks run between checks.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and check after the loop, so a timeout fails with "timed out" and never
        // returns quietly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and list exist
     * when this returns.
     */
    FtpSelectServerActivity startServerList() {
        return Robolectric.buildActivity(FtpSelectServerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FtpSelectServerActivity.class)).setup().get();
    }

    /** Fills the server form that Add or Edit opened and saves it. */
    static void fillAndSave(String name, String host, String port, String password) {
        // The newest alert dialog is the form, so this must run right after the Add click or the
        // Edit item opened it. The user field is always "tester".
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.accountNameEt)).setText(name);
        ((EditText) form.findViewById(R.id.hostEt)).setText(host);
        ((EditText) form.findViewById(R.id.portEt)).setText(port);
        ((EditText) form.findViewById(R.id.userEt)).setText("tester");
        ((EditText) form.findViewById(R.id.passwordEt)).setText(password);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main thread, so the list shows the saved server before
        // callers count its rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves a server on the list screen, taps it and starts the remote site it asks for. */
    FtpRemoteSiteActivity connect(String password) throws Exception {
        FtpSelectServerActivity list = startServerList();
        list.findViewById(R.id.addServerBtn).performClick();
        fillAndSave("local", "127.0.0.1", String.valueOf(port), password);
        ListView servers = list.findViewById(R.id.serverListView);
        // Position 0 is the server just saved, and the adapter's own id for that row is passed
        // along.
        servers.performItemClick(null, 0, servers.getAdapter().getItemId(0));
        // The tap only records the started intent; building the activity from that intent gives
        // the remote site exactly the extras the list put in it.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(FtpRemoteSiteActivity.class.getName(), started.getComponent().getClassName());
        // Kept in the field so tearDown can disconnect the session.
        site = Robolectric.buildActivity(FtpRemoteSiteActivity.class, started).setup().get();
        return site;
    }

    /**
     * Returns the first adapter index whose item has that name, or -1. Tests use -1 to mean absent
     * (the deleted old.txt) and >= 0 to mean present.
     */
    static int row(FtpRemoteSiteActivity site, String name) {
        for (int i = 0; i < site.adapter.getCount(); i++) {
            if (site.adapter.getItem(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static void clickRow(FtpRemoteSiteActivity site, String name) {
        ListView list = site.findViewById(R.id.remoteList);
        // The same index is passed as position and id. A missing name gives -1.
        list.performItemClick(null, row(site, name), row(site, name));
    }

    @Test
    public void keepsTheServerList() throws Exception {
        FtpSelectServerActivity list = startServerList();
        ListView servers = list.findViewById(R.id.serverListView);
        list.findViewById(R.id.addServerBtn).performClick();
        // An empty host must not be saved, so the list stays at 0 rows.
        fillAndSave("no host", "", "21", "x");
        assertEquals(0, servers.getAdapter().getCount());

        list.findViewById(R.id.addServerBtn).performClick();
        fillAndSave("home", "127.0.0.1", String.valueOf(port), "secret");
        assertEquals(1, servers.getAdapter().getCount());
        // The row's id is kept for the long-presses that edit and delete this server.
        long id = servers.getAdapter().getItemId(0);

        // The long-click listener is called directly. Item 0 of the menu it opens is Edit, which
        // opens the form that fillAndSave then fills.
        servers.getOnItemLongClickListener().onItemLongClick(servers, null, 0, id);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        fillAndSave("office", "127.0.0.1", "2121", "secret");
        // The table is read directly to check what was stored, not only what the list shows. One
        // row with name "office" and port 2121 means the edit changed the saved server instead of
        // adding one, and passive reads 1 though the form never set it.
        FtpDatabase db = new FtpDatabase(list).open();
        Cursor c = db.getDatabase().rawQuery("SELECT name, host, port, passive FROM TB_FTP_SERVER_INFO", null);
        assertTrue(c.moveToFirst());
        assertEquals("office", c.getString(0));
        assertEquals("127.0.0.1", c.getString(1));
        assertEquals(2121, c.getInt(2));
        assertEquals(1, c.getInt(3));
        assertEquals(1, c.getCount());
        c.close();
        db.close();

        servers.getOnItemLongClickListener().onItemLongClick(servers, null, 0, id);
        // Item 1 of the same menu is delete; its confirmation's positive button removes the
        // server, and the list drops to 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, servers.getAdapter().getCount());
    }

    @Test
    public void browsesTheRemoteSite() throws Exception {
        // The root holds a.txt and the folder docs, which gives 2 rows; docs holds only b.txt.
        write(new File(home, "a.txt"), "alpha");
        write(new File(home, "docs/b.txt"), "beta");
        final FtpRemoteSiteActivity site = connect("secret");
        waitFor(() -> site.adapter.getCount() == 2);
        final TextView status = site.findViewById(R.id.statusTv);
        // The status view shows the current remote path, "/" at the root and "/docs" inside docs.
        assertEquals("/", status.getText().toString());

        clickRow(site, "docs");
        // The listing is loaded in the background, so the test waits until it has been replaced by
        // the single row b.txt.
        waitFor(() -> row(site, "b.txt") == 0 && site.adapter.getCount() == 1);
        assertEquals("/docs", status.getText().toString());
        // Back climbs to the parent, and the test waits for the root listing to come back.
        site.onBackPressed();
        waitFor(() -> row(site, "a.txt") >= 0);
        // Tapping a file selects it instead of opening it.
        clickRow(site, "a.txt");
        assertTrue(site.adapter.getItem(row(site, "a.txt")).selected);
    }

    @Test
    public void downloadsUploadsAndDeletes() throws Exception {
        write(new File(home, "a.txt"), "alpha");
        write(new File(home, "docs/inner/c.txt"), "gamma");
        write(new File(home, "old.txt"), "old");
        final File local = tmp.newFolder("local");
        final File picks = tmp.newFolder("picks");
        write(new File(picks, "up.txt"), "upward");
        final FtpRemoteSiteActivity site = connect("secret");
        // The download and upload folders are read from preferences under the activity's own keys,
        // so they are set before any transfer starts.
        PrefUtil.putString(site, site.downloadPathPrefKey, local.getAbsolutePath());
        PrefUtil.putString(site, site.uploadPathPrefKey, picks.getAbsolutePath());
        // Three root entries: a.txt, docs and old.txt.
        waitFor(() -> site.adapter.getCount() == 3);

        clickRow(site, "a.txt");
        ListView rows = site.findViewById(R.id.remoteList);
        // A ListView only has child views for visible rows, so the child index is the adapter
        // position minus the first visible position. Ticking the check box selects the folder,
        // where tapping the row would open it.
        rows.getChildAt(row(site, "docs") - rows.getFirstVisiblePosition()).findViewById(R.id.checkCb).performClick();
        assertTrue(site.adapter.getItem(row(site, "docs")).selected);
        site.findViewById(R.id.downloadBtn).performClick();
        // Confirms the download dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The nested file arriving shows that a folder download copies its whole tree. The test
        // also waits for the first row to be deselected, which shows the selection cleared when
        // the transfer ended.
        waitFor(() -> new File(local, "docs/inner/c.txt").exists() && !site.adapter.getItem(0).selected);
        assertEquals("alpha", read(new File(local, "a.txt")));
        assertEquals("gamma", read(new File(local, "docs/inner/c.txt")));

        // Upload opens a picker dialog on the upload folder. Its items are Files, and the null
        // check skips any entry without one.
        site.findViewById(R.id.uploadBtn).performClick();
        ListView picker = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            File f = (File) picker.getAdapter().getItem(i);
            if (f != null && f.getName().equals("up.txt")) {
                picker.performItemClick(null, i, i);
            }
        }
        // OK closes the picker, and the alert after it confirms the upload.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new row on the remote list, then the file's content in home, show the upload went
        // through.
        waitFor(() -> row(site, "up.txt") >= 0);
        assertEquals("upward", read(new File(home, "up.txt")));

        // Selects and deletes only old.txt; a.txt must still exist afterwards.
        clickRow(site, "old.txt");
        site.findViewById(R.id.deleteBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(site, "old.txt") < 0);
        assertFalse(new File(home, "old.txt").exists());
        assertTrue(new File(home, "a.txt").exists());
    }

    /** A download whose local file cannot be made fails, and the session still lists and downloads. */
    @Test
    public void failedDownloadLeavesTheSessionUsable() throws Exception {
        write(new File(home, "a.txt"), "alpha");
        write(new File(home, "b.txt"), "beta");
        final File local = tmp.newFolder("local");
        // A directory named a.txt in the download folder makes creating the local file fail.
        assertTrue(new File(local, "a.txt").mkdir());
        final FtpRemoteSiteActivity site = connect("secret");
        PrefUtil.putString(site, site.downloadPathPrefKey, local.getAbsolutePath());
        waitFor(() -> site.adapter.getCount() == 2);

        clickRow(site, "a.txt");
        site.findViewById(R.id.downloadBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row being deselected marks the end of the failed attempt.
        waitFor(() -> !site.adapter.getItem(row(site, "a.txt")).selected);

        // A second download through the same session proves it still lists and transfers.
        clickRow(site, "b.txt");
        site.findViewById(R.id.downloadBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(local, "b.txt").exists() && !site.adapter.getItem(row(site, "b.txt")).selected);
        assertEquals("beta", read(new File(local, "b.txt")));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        final FtpRemoteSiteActivity site = connect("wrong");
        final TextView status = site.findViewById(R.id.statusTv);
        // 530 is the FTP reply code for a failed login; the status view shows the server's reply
        // text.
        waitFor(() -> status.getText().toString().startsWith("530"));
        assertFalse(site.session.isReady());
        assertEquals(0, site.adapter.getCount());
    }
}
