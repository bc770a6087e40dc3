/*
 * Robolectric tests call the SMB task classes and account screens directly against a SambaServer
 * shared by the class. setUp empties the share, makes a guest account current and builds a wrapper
 * activity that hosts each task. Tasks report through a ResultCallback that stores the value in an
 * AtomicReference, and await idles the main looper until that value arrives. listRoot lists the
 * share synchronously through SmbTaskExecutor. The static helpers deleteTree, write and read are
 * also used by SmbBrowserTest.
 */
package org.test.flashtest.browser.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.browser.smb.dialog.SmbFileDownloadDialog;
import org.test.flashtest.browser.smb.task.CreateFolderTask;
import org.test.flashtest.browser.smb.task.DeleteFileTask;
import org.test.flashtest.browser.smb.task.DownloadFileTask2;
import org.test.flashtest.browser.smb.task.OpenFileTask;
import org.test.flashtest.browser.smb.task.RenameFileTask;
import org.test.flashtest.browser.smb.task.UploadFileTask2;
import org.test.flashtest.browser.smb.tutorial.SmbTutorialAct;

import app.share.http.ShareHttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import accountdb.AccountStore;
import callback.ResultCallback;
import jcifs.smb.SmbFile;
import settings.AppSettings;
import smbaccount.ServerAccount;
import smbfile.AccountManager;
import smbfile.SmbFileItem;
import smbfile.SmbListRequest;
import task.SmbTaskExecutor;

/**
 * The SMB jobs against a local Samba share: accounts, listing, download, upload, rename, create,
 * delete and open, each through the screens and tasks the SMB browser runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbJobsTest {
    @ClassRule
    public static TemporaryFolder serverDir = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static SambaServer samba;
    File share;
    Activity host;

    @BeforeClass
    public static void startSamba() throws Exception {
        samba = new SambaServer(serverDir.getRoot());
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba.stop();
    }

    @Before
    public void setUp() throws Exception {
        share = samba.shareDir;
        // The share folder lives for the whole class, so each test starts from an empty share.
        for (File f : share.listFiles()) {
            deleteTree(f);
        }
        ServerAccount account = new ServerAccount();
        account.name = "test";
        account.host = samba.host();
        account.share = "share";
        account.user = "guest";
        AccountManager.getInstance().setCurrentAccount(account);
        AppSettings.getInstance().copyType = 0;
        // The wrapper activity serves as the host Activity that the tasks and dialogs below are
        // given.
        host = Robolectric.buildActivity(SmbFileBrowserWrapperAct.class).setup().get();
    }

    static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because File.delete removes only empty folders.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    static void write(File f, String text) throws Exception {
        // Creates missing parent folders, e.g. "docs/inner" for "docs/inner/c.txt".
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the callback got its answer. */
    static Object await(AtomicReference<Object> result) throws Exception {
        // Waits at most 30 seconds and returns null on timeout, which fails the caller's
        // assertEquals.
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    static ResultCallback callbackInto(final AtomicReference<Object> result) {
        return new ResultCallback() {
            @Override
            public void run(Object value) {
                // A null answer is stored as the string "null", because null in the reference
                // means no answer yet.
                result.set(value == null ? "null" : value);
            }
        };
    }

    /** The remote root folder listed as the remote pane lists it. */
    static SmbFileItem[] listRoot() throws Exception {
        SmbFileItem root = new SmbFileItem(AccountManager.getInstance().getRootFile());
        SmbListRequest request = new SmbListRequest(root, true, false, false);
        // The request runs on the test thread; a result of 1 is required, and files then holds the
        // root entries.
        SmbTaskExecutor.getInstance().execute(request);
        assertEquals(1, request.getResult());
        return request.files;
    }

    static SmbFileItem find(SmbFileItem[] items, String name) {
        for (SmbFileItem item : items) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        // Returns null when no item has that name.
        return null;
    }

    /** Runs the main looper until the screen's account list is loaded and the button usable. */
    static void awaitEnabled(android.view.View button) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // No assertion here: on timeout the caller's click or check on the still-disabled button
        // fails instead.
        while (!button.isEnabled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Downloads the items into the folder as the browser's download button does. */
    Object download(SmbFileItem[] items, File local) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // The items are copied into a fresh ArrayList, the list type showTask takes.
        DownloadFileTask2.showTask(host, "Download", new ArrayList<>(Arrays.asList(items)), local, callbackInto(result));
        return await(result);
    }

    @Test
    public void accountIsAddedChosenForConnectAndDeleted() throws Exception {
        ActivityController<SmbSelectAccountAct> c = Robolectric.buildActivity(SmbSelectAccountAct.class).setup();
        SmbSelectAccountAct select = c.get();
        // the first visit shows the tutorial
        assertEquals(SmbTutorialAct.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        Button add = select.findViewById(R.id.addServerBtn);
        awaitEnabled(add);
        // Connect stays disabled while no account is saved.
        assertFalse(select.findViewById(R.id.connectBtn).isEnabled());

        add.performClick();
        Intent input = shadowOf(select).getNextStartedActivity();
        assertEquals(SmbInputAccountAct.class.getName(), input.getComponent().getClassName());
        // The add button opens the input form in mode 0.
        assertEquals(0, input.getIntExtra("extra_mode_type", -1));
        SmbInputAccountAct form = Robolectric.buildActivity(SmbInputAccountAct.class, input).setup().get();
        ((EditText) form.findViewById(R.id.accountNameEt)).setText("Office");
        ((EditText) form.findViewById(R.id.hostEt)).setText(samba.host());
        ((EditText) form.findViewById(R.id.shareEt)).setText("share");
        ((EditText) form.findViewById(R.id.userEt)).setText("guest");
        form.findViewById(R.id.saveBtn).performClick();
        // Saving finishes the form.
        assertTrue(form.isFinishing());

        // Pausing and resuming the select screen makes it reload its accounts, so the new one
        // appears.
        c.pause().resume();
        Button connect = select.findViewById(R.id.connectBtn);
        awaitEnabled(connect);
        Spinner spinner = select.findViewById(R.id.serverListSpn);
        assertEquals("Office", ((ServerAccount) spinner.getSelectedItem()).getName());
        connect.performClick();
        assertEquals(SmbFileBrowserWrapperAct.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertEquals("smb://" + samba.host() + "/share/", AccountManager.getInstance().getRootPath());
        // the chosen account reaches the share
        assertNotNull(listRoot());

        SmbSelectAccountAct again = Robolectric.buildActivity(SmbSelectAccountAct.class).setup().get();
        Button delete = again.findViewById(R.id.delServerBtn);
        awaitEnabled(delete);
        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion so the store and the button can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new AccountStore(RuntimeEnvironment.getApplication()).loadAll().size());
        assertFalse(again.findViewById(R.id.connectBtn).isEnabled());
    }

    @Test
    public void downloadCopiesFilesAndFolderTrees() throws Exception {
        write(new File(share, "a.txt"), "alpha");
        write(new File(share, "docs/b.txt"), "beta");
        write(new File(share, "docs/inner/c.txt"), "gamma");
        SmbFileItem[] items = listRoot();
        // The root holds a.txt and docs; there is no ".." row at the root.
        assertEquals(2, items.length);
        assertTrue(find(items, "docs").isDirectory);
        // size is in bytes: "alpha" is 5.
        assertEquals(5, find(items, "a.txt").size);

        File local = tmp.newFolder("local");
        // TRUE reports the whole download finished.
        assertEquals(Boolean.TRUE, download(items, local));
        assertEquals("alpha", read(new File(local, "a.txt")));
        assertEquals("beta", read(new File(local, "docs/b.txt")));
        assertEquals("gamma", read(new File(local, "docs/inner/c.txt")));
    }

    @Test
    public void downloadConflictSkipsOrRenames() throws Exception {
        write(new File(share, "a.txt"), "remote");
        File local = tmp.newFolder("local");
        write(new File(local, "a.txt"), "local");

        assertEquals(Boolean.TRUE, download(listRoot(), local));
        // With mode 0 the clash is left as it is and the job still reports TRUE.
        assertEquals("local", read(new File(local, "a.txt")));

        // Mode 2 renames instead: the remote a.txt arrives as "a (2).txt".
        AppSettings.getInstance().copyType = 2;
        assertEquals(Boolean.TRUE, download(listRoot(), local));
        assertEquals("local", read(new File(local, "a.txt")));
        assertEquals("remote", read(new File(local, "a (2).txt")));
    }

    @Test
    public void uploadWritesFilesAndFoldersRenamingClashes() throws Exception {
        write(new File(share, "x.txt"), "old");
        File local = tmp.newFolder("local");
        write(new File(local, "x.txt"), "new");
        write(new File(local, "up/y.txt"), "why");
        write(new File(local, "up/deep/z.txt"), "zed");
        ArrayList<app.filelist.FileItem> files = new ArrayList<>();
        files.add(new app.filelist.FileItem(new File(local, "x.txt")));
        files.add(new app.filelist.FileItem(new File(local, "up")));
        SmbFileItem target = new SmbFileItem(AccountManager.getInstance().getRootFile());
        // Mode 2 on upload renames clashes to "x0.txt", unlike the download scheme.
        AppSettings.getInstance().copyType = 2;

        AtomicReference<Object> result = new AtomicReference<>();
        UploadFileTask2.create(host, "Upload", files, target, callbackInto(result));
        assertEquals(Boolean.TRUE, await(result));
        assertEquals("old", read(new File(share, "x.txt")));
        assertEquals("new", read(new File(share, "x0.txt")));
        assertEquals("why", read(new File(share, "up/y.txt")));
        assertEquals("zed", read(new File(share, "up/deep/z.txt")));
    }

    @Test
    public void uploadKeepsAFolderFileNamedLikeATopLevelEntry() throws Exception {
        write(new File(share, "y.txt"), "top");
        File local = tmp.newFolder("local");
        write(new File(local, "up/y.txt"), "why");
        ArrayList<app.filelist.FileItem> files = new ArrayList<>();
        files.add(new app.filelist.FileItem(new File(local, "up")));
        SmbFileItem target = new SmbFileItem(AccountManager.getInstance().getRootFile());

        AtomicReference<Object> result = new AtomicReference<>();
        UploadFileTask2.create(host, "Upload", files, target, callbackInto(result));
        // A file inside an uploaded folder is not treated as a clash with a same-named file at the
        // share root, so it keeps its name.
        assertEquals(Boolean.TRUE, await(result));
        assertEquals("top", read(new File(share, "y.txt")));
        assertEquals("why", read(new File(share, "up/y.txt")));
    }

    @Test
    public void renameCreateAndDeleteRemoteItems() throws Exception {
        write(new File(share, "a.txt"), "alpha");
        write(new File(share, "docs/b.txt"), "beta");
        SmbFileItem[] items = listRoot();

        AtomicReference<Object> result = new AtomicReference<>();
        // The rename works on the item listed above, whose path still names a.txt.
        new RenameFileTask(host, find(items, "a.txt"), "renamed.txt", callbackInto(result)).startTask();
        assertEquals(Boolean.TRUE, await(result));
        assertEquals("alpha", read(new File(share, "renamed.txt")));
        assertFalse(new File(share, "a.txt").exists());

        String root = AccountManager.getInstance().getRootPath();
        // The reference is cleared so that await waits for this task's answer and not the previous
        // one.
        result.set(null);
        // The boolean picks a folder (true) or an empty file (false) at the given path.
        new CreateFolderTask(host, new SmbFile(root + "made", AccountManager.getInstance().getAuth()), true, callbackInto(result)).startTask();
        assertEquals(Boolean.TRUE, await(result));
        assertTrue(new File(share, "made").isDirectory());
        result.set(null);
        new CreateFolderTask(host, new SmbFile(root + "empty.txt", AccountManager.getInstance().getAuth()), false, callbackInto(result)).startTask();
        assertEquals(Boolean.TRUE, await(result));
        assertTrue(new File(share, "empty.txt").isFile());

        result.set(null);
        ArrayList<SmbFileItem> doomed = new ArrayList<>(Arrays.asList(find(items, "docs")));
        new DeleteFileTask(host, doomed, callbackInto(result)).startTask();
        assertEquals(Boolean.TRUE, await(result));
        assertFalse(new File(share, "docs").exists());
        // The task also empties the list it was given.
        assertTrue(doomed.isEmpty());
    }

    @Test
    public void openDownloadsALocalCopyAndDropsItOnFailure() throws Exception {
        write(new File(share, "a.txt"), "alpha");
        SmbFileItem item = find(listRoot(), "a.txt");
        File copy = new File(tmp.getRoot(), "copy.txt");

        AtomicReference<Object> result = new AtomicReference<>();
        new OpenFileTask(host, item, copy.getPath(), -1, callbackInto(result)).startTask();
        assertEquals(Boolean.TRUE, await(result));
        assertEquals("alpha", read(copy));

        // the file went away on the server: no local copy is left behind
        new File(share, "a.txt").delete();
        File other = new File(tmp.getRoot(), "other.txt");
        result.set(null);
        new OpenFileTask(host, item, other.getPath(), -1, callbackInto(result)).startTask();
        // The failed open reports FALSE and leaves no partial file at the target path.
        assertEquals(Boolean.FALSE, await(result));
        assertFalse(other.exists());
    }

    @Test
    public void downloadDialogTogglesRowsAndKeepsTheConflictMode() throws Exception {
        write(new File(share, "a.txt"), "alpha");
        SmbFileItem[] items = listRoot();
        AtomicReference<Object> result = new AtomicReference<>();
        SmbFileDownloadDialog dialog = SmbFileDownloadDialog.show(host, "Download", 1, "/sdcard", new ArrayList<>(Arrays.asList(items)), callbackInto(result));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.fileList);
        // Clicking a row toggles the selected flag on the item itself.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(items[0].selected);
        ((android.widget.RadioButton) dialog.findViewById(R.id.renameRadio)).performClick();
        dialog.findViewById(R.id.copyBtn).performClick();
        // The copy button answers synchronously, so the result is read without await.
        assertEquals(Boolean.TRUE, result.get());
        assertEquals(2, AppSettings.getInstance().copyType);
        // The chosen mode is applied to AppSettings and also saved in preferences.
        assertEquals(2, prefs.PrefUtil.getInt(host, "sel_file_browser_copytype_key", 0));
    }

    @Test
    public void streamingServesTheRemoteFileWithRanges() throws Exception {
        write(new File(share, "song.mp3"), "0123456789");
        SmbFileItem item = find(listRoot(), "song.mp3");
        ShareHttpServer server = new ShareHttpServer();
        try {
            // The remote file is then served under "/share/song.mp3".
            server.setFiles(item.smbFile, null);
            HttpURLConnection whole = (HttpURLConnection) new URL(server.getBaseUrl() + "/share/song.mp3").openConnection();
            assertEquals(200, whole.getResponseCode());
            assertEquals("0123456789", readAll(whole.getInputStream()));

            HttpURLConnection part = (HttpURLConnection) new URL(server.getBaseUrl() + "/share/song.mp3").openConnection();
            // Of ten bytes, "bytes=4-" gives offsets 4 to 9: "bytes 4-9/10" and the body "456789".
            part.setRequestProperty("Range", "bytes=4-");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 4-9/10", part.getHeaderField("Content-Range"));
            assertEquals("456789", readAll(part.getInputStream()));

            HttpURLConnection beyond = (HttpURLConnection) new URL(server.getBaseUrl() + "/share/song.mp3").openConnection();
            // Offset 10 is one past the last byte (9), so the range cannot be met: 416.
            beyond.setRequestProperty("Range", "bytes=10-");
            assertEquals(416, beyond.getResponseCode());

            HttpURLConnection other = (HttpURLConnection) new URL(server.getBaseUrl() + "/share/other.mp3").openConnection();
            // A name that was never handed to the server gets 404.
            assertEquals(404, other.getResponseCode());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    static String readAll(InputStream in) throws Exception {
        // try-with-resources closes the stream once it has been read to its end.
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
