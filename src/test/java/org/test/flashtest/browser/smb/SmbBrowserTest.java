/*
 * Robolectric UI tests drive the two-pane SMB browser against a real Samba share. Once per class a
 * SambaServer starts and pdbedit adds a password user; before each test the share is emptied and a
 * fresh local folder is made. connect() makes an account current and builds the wrapper activity.
 * Each test then acts through views, options menu ids and dialogs, and polls with waitFor, which
 * idles the main looper so background results reach the lists. remoteNames and localNames read the
 * panes' rows, while tap, remoteMenu and answer turn names into clicks. Assertions check both the
 * screens and the files on disk.
 */
package org.test.flashtest.browser.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.MotionEvent;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.filelist.FileItem;
import settings.AppSettings;
import smbaccount.ServerAccount;
import smbfile.AccountManager;
import smbfile.SmbFileItem;
import storage.AppPaths;

/**
 * The two-pane SMB browser as Connect on SmbSelectAccountAct opens it: SmbFileBrowserWrapperAct
 * embeds SmbFileBrowserAct2, whose left pane lists the tests' Samba share and whose right pane a
 * local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbBrowserTest {
    /**
     * The class-level folder holds smbd's config and state for every test in the class; tmp below
     * is recreated for each test.
     */
    @ClassRule
    public static TemporaryFolder serverDir = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because it is started once in startSamba and shared by all tests of the class.
     */
    static SambaServer samba;
    File share;
    File local;
    SmbFileBrowserWrapperAct wrapper;
    SmbFileBrowserAct2 browser;

    @BeforeClass
    public static void startSamba() throws Exception {
        // The server must exist first, because pdbedit reads the smb.conf it writes.
        samba = new SambaServer(serverDir.getRoot());
        // a signed-in user (root, password "secret") for the wrong-password case; others map to guest
        Process p = new ProcessBuilder("/usr/bin/pdbedit", "-s", new File(serverDir.getRoot(), "smb.conf").getPath(),
                "-a", "-u", "root", "-t").redirectErrorStream(true).start();
        // With -t, pdbedit reads the new password and its confirmation from stdin, hence the same
        // word twice.
        p.getOutputStream().write("secret\nsecret\n".getBytes());
        p.getOutputStream().close();
        // Draining the output before waitFor keeps pdbedit from stalling on a full pipe; exit code
        // 0 means the user was added.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
    }

    @Before
    public void setUp() throws Exception {
        share = samba.shareDir;
        // The share folder is shared by all tests of the class, so earlier files are removed; the
        // local folder is new for each test.
        for (File f : share.listFiles()) {
            SmbJobsTest.deleteTree(f);
        }
        local = tmp.newFolder("local");
        // Resets the conflict mode, which the rename radio in the copy dialogs changes;
        // SmbJobsTest shows that mode 0 leaves an existing target file untouched.
        AppSettings.getInstance().copyType = 0;
    }

    /** Connect as SmbSelectAccountAct does: the account becomes current and the wrapper opens. */
    void connect(String user, String password) throws Exception {
        ServerAccount account = new ServerAccount();
        account.name = "test";
        account.host = samba.host();
        account.share = "share";
        account.user = user;
        // For the guest connection the password is the empty string.
        account.password = password;
        AccountManager.getInstance().setCurrentAccount(account);
        Application app = RuntimeEnvironment.getApplication();
        // the local pane opens the folder it showed last
        app.getSharedPreferences(SmbFileBrowserAct2.class.getName(), 0).edit().putString("right_path", local.getPath()).commit();
        // setup() takes the wrapper through create, start and resume, so its embedded browser
        // exists afterwards.
        wrapper = Robolectric.buildActivity(SmbFileBrowserWrapperAct.class,
                new Intent(app, SmbFileBrowserWrapperAct.class)).setup().get();
        // The wrapper hosts the browser in its LocalActivityManager under the id "smb"; the
        // browser must point back at this wrapper.
        browser = (SmbFileBrowserAct2) wrapper.getLocalActivityManager().getActivity("smb");
        assertNotNull(browser);
        assertEquals(wrapper, browser.getWrapperActivity());
    }

    static List<String> remoteNames(SmbFileBrowserAct2 b) {
        List<String> names = new ArrayList<>();
        // The list holds every row the pane shows, in order (".." included inside a folder), so
        // its positions serve as list positions; null before loading gives an empty name list.
        List<?> items = b.smbPanel.getSelectedItems();
        if (items != null) {
            for (Object o : items) {
                names.add(((SmbFileItem) o).name);
            }
        }
        return names;
    }

    static List<String> localNames(SmbFileBrowserAct2 b) {
        List<String> names = new ArrayList<>();
        List<?> items = b.localPanel.getSelectedItems();
        if (items != null) {
            for (Object o : items) {
                names.add(((FileItem) o).rawName);
            }
        }
        return names;
    }

    /** Runs the main looper until the condition holds (background jobs post their end to it). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Waits at most 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        boolean done;
        // The condition is checked before each idle, so the loop ends as soon as it holds or when
        // the deadline passes.
        while (!(done = condition.call()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever was posted just as the condition became true, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout the message shows both panes' rows to help diagnose the failure.
        assertTrue("timed out: " + remoteNames(browser) + " " + localNames(browser), done);
    }

    /** Taps the row of that name in the pane's list. */
    void tap(int listId, List<String> names, String name) {
        ListView list = browser.findViewById(listId);
        // The position in the name list equals the adapter position, since both come from the same
        // item list.
        int pos = names.indexOf(name);
        assertTrue(name + " in " + names, pos >= 0);
        // getView builds a fresh row just for the click; the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    void tapRemote(String name) {
        tap(R.id.left_list, remoteNames(browser), name);
    }

    void tapLocal(String name) {
        tap(R.id.right_list, localNames(browser), name);
    }

    /** Long-presses a remote row (its item menu) and picks the entry with that label. */
    void remoteMenu(String name, int label) {
        // Calling onPageSelected with the row's position brings up that row's item menu, which is
        // then read back as the latest dialog.
        browser.smbPanel.onPageSelected(remoteNames(browser).indexOf(name));
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView list = menu.findViewById(R.id.listview);
        String text = browser.getString(label);
        // Each row is matched by its label text anywhere in its view tree, not by position, so the
        // order of the entries does not matter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (contains(row, text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    static boolean contains(View v, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text still matches.
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search returns the first EditText found, or null when the tree holds none.
     */
    static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Types the name into the latest input dialog and presses OK. */
    static void answer(String text) {
        // Expects the latest dialog to be an AlertDialog with a text field and a positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void browsesShareBesideLocalFolder() throws Exception {
        SmbJobsTest.write(new File(share, "a.txt"), "alpha");
        SmbJobsTest.write(new File(share, "docs/b.txt"), "beta");
        SmbJobsTest.write(new File(local, "l.txt"), "local");
        connect("guest", "");
        // Both panes load asynchronously, so the test waits until the remote root and the local
        // folder are both listed.
        waitFor(() -> remoteNames(browser).containsAll(List.of("a.txt", "docs")) && localNames(browser).contains("l.txt"));

        tapRemote("docs");
        waitFor(() -> remoteNames(browser).contains("b.txt"));
        // Inside a subfolder the ".." row comes first, then the entries.
        assertEquals(List.of("..", "b.txt"), remoteNames(browser));
        // the host shows the folder opened
        assertEquals("smb://" + samba.host() + "/share/docs/", wrapper.getTitle().toString());
        tapRemote("..");
        waitFor(() -> remoteNames(browser).contains("a.txt"));

        // select mode: a tap marks a row instead of opening it
        browser.findViewById(R.id.selectBtnLayout).performClick();
        // The select button puts the remote pane into select mode.
        assertTrue(browser.smbPanel.isSelectMode());
        tapRemote("a.txt");
        // The row's item at the tapped position now carries selected = true.
        assertTrue(((SmbFileItem) browser.smbPanel.getSelectedItems().get(remoteNames(browser).indexOf("a.txt"))).selected);

        // maximise the remote pane, then show both again
        browser.findViewById(R.id.left_maximize_btn).performClick();
        // Maximising the left pane hides the right panel; a second click on the same button shows
        // it again.
        assertEquals(View.GONE, browser.findViewById(R.id.right_panel_layout).getVisibility());
        browser.findViewById(R.id.left_maximize_btn).performClick();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.right_panel_layout).getVisibility());

        // refresh (menu 6) shows what changed on both sides
        SmbJobsTest.write(new File(share, "new.txt"), "n");
        SmbJobsTest.write(new File(local, "m.txt"), "m");
        browser.onOptionsItemSelected(new RoboMenuItem(6));
        waitFor(() -> remoteNames(browser).contains("new.txt") && localNames(browser).contains("m.txt"));
    }

    /** Select mode, then a tap on each named row of the pane's list marks it. */
    void select(boolean remote, String... names) {
        // The button is pressed only when select mode is off, so the row taps below always mark
        // rows instead of opening them.
        if (!browser.smbPanel.isSelectMode()) {
            browser.findViewById(R.id.selectBtnLayout).performClick();
        }
        for (String name : names) {
            if (remote) {
                tapRemote(name);
            } else {
                tapLocal(name);
            }
        }
    }

    @Test
    public void downloadsSelectedFilesAndFoldersRenamingClashes() throws Exception {
        SmbJobsTest.write(new File(share, "a.txt"), "remote");
        SmbJobsTest.write(new File(share, "docs/inner/b.txt"), "beta");
        SmbJobsTest.write(new File(share, "other.txt"), "o");
        SmbJobsTest.write(new File(local, "a.txt"), "local");
        connect("guest", "");
        waitFor(() -> remoteNames(browser).contains("docs") && localNames(browser).contains("a.txt"));
        // Selects a file and a folder; other.txt stays unselected and must not be copied.
        select(true, "a.txt", "docs");

        // The left copy button sends the remote selection into the local folder shown in the right
        // pane.
        browser.findViewById(R.id.leftCopyBtnLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing rename makes a clash get a new name: the remote a.txt lands as "a (2).txt" next
        // to the local one.
        dialog.findViewById(R.id.renameRadio).performClick();
        dialog.findViewById(R.id.copyBtn).performClick();
        // the copies are whole (a file is listed while it is written)
        waitFor(() -> new File(local, "docs/inner/b.txt").exists() && SmbJobsTest.read(new File(local, "docs/inner/b.txt")).equals("beta")
                && new File(local, "a (2).txt").exists() && SmbJobsTest.read(new File(local, "a (2).txt")).equals("remote"));
        // The existing local file keeps its content, and the unselected other.txt was never
        // downloaded.
        assertEquals("local", SmbJobsTest.read(new File(local, "a.txt")));
        assertFalse(new File(local, "other.txt").exists());
        // After the job ends the local pane lists the downloaded folder.
        waitFor(() -> localNames(browser).contains("docs"));
    }

    @Test
    public void uploadsSelectedItemsAndDraggedRows() throws Exception {
        SmbJobsTest.write(new File(share, "x.txt"), "old");
        SmbJobsTest.write(new File(local, "x.txt"), "new");
        SmbJobsTest.write(new File(local, "up/deep/y.txt"), "why");
        SmbJobsTest.write(new File(local, "z.txt"), "zed");
        // Drag and drop is switched on before the browser is built, for the drag further down.
        AppSettings.getInstance().dragAndDrop = true;
        connect("guest", "");
        waitFor(() -> remoteNames(browser).contains("x.txt") && localNames(browser).contains("up"));
        select(false, "x.txt", "up");

        // The right copy button sends the local selection up into the folder the remote pane
        // shows.
        browser.findViewById(R.id.rightCopyBtnLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.renameRadio).performClick();
        dialog.findViewById(R.id.copyBtn).performClick();
        // Upload renames a clash with a different scheme than download: x.txt becomes "x0.txt",
        // not "x (2).txt".
        waitFor(() -> new File(share, "up/deep/y.txt").exists() && SmbJobsTest.read(new File(share, "up/deep/y.txt")).equals("why")
                && new File(share, "x0.txt").exists() && SmbJobsTest.read(new File(share, "x0.txt")).equals("new"));
        assertEquals("old", SmbJobsTest.read(new File(share, "x.txt")));
        waitFor(() -> remoteNames(browser).contains("up"));

        // a local row dragged onto the remote pane goes up into the folder it shows
        browser.findViewById(R.id.selectBtnLayout).performClick();
        ListView localList = browser.findViewById(R.id.right_list);
        ListView remoteList = browser.findViewById(R.id.left_list);
        int pos = localNames(browser).indexOf("z.txt");
        // A long click on the local row starts the drag of z.txt.
        localList.getOnItemLongClickListener().onItemLongClick(localList, null, pos, pos);
        int[] at = new int[2];
        // The drop point is the centre of the remote list in screen coordinates.
        remoteList.getLocationOnScreen(at);
        float x = at[0] + remoteList.getWidth() / 2f;
        float y = at[1] + remoteList.getHeight() / 2f;
        // Both move and up events go to the local list that began the drag; releasing over the
        // remote pane brings up a copy dialog.
        localList.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        localList.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.copyBtn).performClick();
        waitFor(() -> new File(share, "z.txt").exists() && SmbJobsTest.read(new File(share, "z.txt")).equals("zed"));
    }

    @Test
    public void deletesSelectedRemoteItemsAfterConfirm() throws Exception {
        SmbJobsTest.write(new File(share, "a.txt"), "alpha");
        SmbJobsTest.write(new File(share, "docs/b.txt"), "beta");
        SmbJobsTest.write(new File(share, "keep.txt"), "k");
        connect("guest", "");
        waitFor(() -> remoteNames(browser).contains("docs"));
        select(true, "a.txt", "docs");

        browser.findViewById(R.id.deleteBtnLayout).performClick();
        // Nothing is deleted until the confirm dialog's delete button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        waitFor(() -> !new File(share, "docs").exists() && !new File(share, "a.txt").exists());
        assertTrue(new File(share, "keep.txt").exists());
        // At the share root there is no ".." row, so keep.txt alone remains.
        waitFor(() -> remoteNames(browser).equals(List.of("keep.txt")));
    }

    @Test
    public void renamesAndCreatesRemoteAndLocalItems() throws Exception {
        SmbJobsTest.write(new File(share, "a.txt"), "alpha");
        connect("guest", "");
        waitFor(() -> remoteNames(browser).contains("a.txt"));

        // Renaming goes through the item menu and then an input dialog for the new name.
        remoteMenu("a.txt", R.string.popup_menitem_rename);
        answer("renamed.txt");
        waitFor(() -> new File(share, "renamed.txt").exists());
        assertEquals("alpha", SmbJobsTest.read(new File(share, "renamed.txt")));
        assertFalse(new File(share, "a.txt").exists());

        // menu 7: a folder on the share (the remote pane is current), then an empty file
        browser.onOptionsItemSelected(new RoboMenuItem(7));
        answer("made");
        waitFor(() -> new File(share, "made").isDirectory());
        browser.onOptionsItemSelected(new RoboMenuItem(7));
        // This time the view with id 1 in the latest alert is clicked before naming, and the
        // result is checked as a zero-length file.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(1).performClick();
        answer("empty.txt");
        waitFor(() -> new File(share, "empty.txt").isFile());
        assertEquals(0, new File(share, "empty.txt").length());

        // and a folder in the local pane's folder
        browser.onOptionsItemSelected(new RoboMenuItem(7));
        // The view with id 10 sends the request to the local pane's folder instead of the share.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(10).performClick();
        answer("here");
        waitFor(() -> localNames(browser).contains("here") && remoteNames(browser).contains("made"));
        assertTrue(new File(local, "here").isDirectory());
    }

    @Test
    public void opensARemoteFileFromItsLocalCopy() throws Exception {
        SmbJobsTest.write(new File(share, "src/Main.java"), "class Main {}");
        connect("guest", "");
        waitFor(() -> remoteNames(browser).contains("src"));
        tapRemote("src");
        waitFor(() -> remoteNames(browser).contains("Main.java"));

        // Tapping a remote file downloads a copy first and then starts an activity on that copy.
        tapRemote("Main.java");
        Application app = RuntimeEnvironment.getApplication();
        Intent[] editor = new Intent[1];
        // The one-element array lets the lambda store the Intent it finds.
        waitFor(() -> (editor[0] = shadowOf(app).getNextStartedActivity()) != null);
        // the code editor, offered through a chooser
        assertEquals(Intent.ACTION_CHOOSER, editor[0].getAction());
        Intent target = editor[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.dalvero.myedit.MyEditActivity", target.getComponent().getClassName());
        File copy = new File(target.getStringExtra("extra_file_path"));
        // The copy mirrors the remote path under SMB_DOWNLOAD_PATH, e.g. "src/Main.java" becomes
        // "<download path>/src/Main.java".
        assertEquals(new File(AppPaths.SMB_DOWNLOAD_PATH, "src/Main.java").getAbsolutePath(), copy.getAbsolutePath());
        assertEquals("class Main {}", SmbJobsTest.read(copy));

        // send (menu 23) hands the local copy to another app after the confirm
        Thread.sleep(600);
        remoteMenu("Main.java", R.string.popup_menitem_sendto);
        // The send entry asks for confirmation first; only then does an activity start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] send = new Intent[1];
        waitFor(() -> (send[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Accepts the send Intent either wrapped in a chooser or started directly.
        Intent sent = Intent.ACTION_CHOOSER.equals(send[0].getAction()) ? send[0].getParcelableExtra(Intent.EXTRA_INTENT) : send[0];
        assertEquals(Intent.ACTION_SEND, sent.getAction());

        // an archive: its preview (menu 81) lists the entries of the downloaded copy
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(share, "src/pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inside.txt"));
            zip.write("in".getBytes(StandardCharsets.UTF_8));
        }
        // The zip was written straight into the share, so a refresh is needed before it appears in
        // the pane.
        browser.onOptionsItemSelected(new RoboMenuItem(6));
        waitFor(() -> remoteNames(browser).contains("pack.zip"));
        Thread.sleep(600);
        remoteMenu("pack.zip", R.string.popup_menitem_see_content_zip);
        // The expected row is the entry name followed by "(2)"; the entry holds the two bytes
        // "in".
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && contains(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "inside.txt  (2)"));
        // The preview worked on a copy downloaded under the same relative path.
        assertTrue(new File(AppPaths.SMB_DOWNLOAD_PATH, "src/pack.zip").isFile());
    }

    @Test
    public void streamsRemoteAudioOverLoopbackHttp() throws Exception {
        SmbJobsTest.write(new File(share, "song.mp3"), "0123456789");
        connect("guest", "");
        waitFor(() -> remoteNames(browser).contains("song.mp3"));

        tapRemote("song.mp3");
        // Tapping an audio file first shows a prompt; its positive button starts the player
        // Intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("audio/*", view[0].getType());
        // The player gets a loopback HTTP URL rather than a file path.
        assertTrue(view[0].getDataString(), view[0].getDataString().startsWith("http://127.0.0.1:"));

        HttpURLConnection part = (HttpURLConnection) new URL(view[0].getDataString()).openConnection();
        // Of the ten bytes "0123456789", a range from offset 6 gives "6789" with status 206,
        // partial content.
        part.setRequestProperty("Range", "bytes=6-");
        assertEquals(206, part.getResponseCode());
        try (InputStream in = part.getInputStream()) {
            assertEquals("6789", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Streaming leaves no downloaded copy behind.
        assertFalse(new File(AppPaths.SMB_DOWNLOAD_PATH, "song.mp3").exists());
    }

    @Test
    public void wrongPasswordListsNothing() throws Exception {
        SmbJobsTest.write(new File(share, "a.txt"), "alpha");
        // root has a password in Samba's user database, so a wrong one fails the login instead of
        // falling back to guest.
        connect("root", "wrong");
        // Waits for the loading spinner to disappear, since no rows will ever arrive to wait for.
        waitFor(() -> browser.findViewById(R.id.left_progress).getVisibility() == View.GONE);
        assertEquals(List.of(), remoteNames(browser));
        // nothing to download: the button only says so
        browser.findViewById(R.id.leftCopyBtnLayout).performClick();
        // With no remote rows the copy button starts no download, so the local folder stays empty.
        assertEquals(0, local.list().length);

        // A second connect builds a new wrapper with the right password, and the share is listed.
        connect("root", "secret");
        waitFor(() -> remoteNames(browser).contains("a.txt"));
        assertEquals("alpha", SmbJobsTest.read(new File(share, "a.txt")));
    }
}
