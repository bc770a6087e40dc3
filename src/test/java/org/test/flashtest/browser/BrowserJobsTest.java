package org.test.flashtest.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.lingala.zip4j.ZipFile;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.copy.FileCopyMoveActivity;
import org.test.flashtest.browser.dialog.BatchFileRenameDialog;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.ZipProgressDialogEx;
import org.test.flashtest.browser.dialog.hjsplit.FileJoinDialog;
import org.test.flashtest.util.IntentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import app.filelist.FileItem;
import callback.PairCallback;
import callback.ResultCallback;
import folderstate.FolderStateStore;
import mediascan.MediaScanner;
import foldersettings.FolderLoader;
import settings.AppSettings;

/**
 * The file browser's jobs through the parts that it hands them to, called with the arguments and
 * extras that FileBrowserActivity passes: the copy/move screen, the paste, delete and trash jobs,
 * archive creation and extraction, joining split files, the per-folder sort dialog and bookmarks.
 * Files live in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File root;
    Activity host;

    @Before
    public void setUp() {
        root = tmp.getRoot();
        AppSettings.getInstance().copyType = 0;
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (background jobs post their end to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }

    static ResultCallback into(final AtomicReference<Object> result) {
        return new ResultCallback() {
            @Override
            public void run(Object value) {
                result.set(value == null ? "null" : value);
            }
        };
    }

    static Object await(final AtomicReference<Object> result) throws Exception {
        waitFor(() -> result.get() != null);
        return result.get();
    }

    static ArrayList<String> paths(File... files) {
        ArrayList<String> list = new ArrayList<>();
        for (File f : files) {
            list.add(f.getAbsolutePath());
        }
        return list;
    }

    /** Taps the copy screen's folder row of that name. */
    static void tapRow(Activity screen, String name) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The copy screen as FileBrowserActivity.startCopyMoveActivity starts it for a few names. */
    static ActivityController<FileCopyMoveActivity> copyScreen(File folder, boolean copy, String... names) {
        Intent it = new Intent().setClassName("org.dalvero.zipperplus7", FileCopyMoveActivity.class.getName());
        it.putExtra("extra_current_folder", folder.getAbsolutePath());
        if (names.length > 0) {
            it.putExtra("extra_file_name_array", names);
        }
        it.putExtra("extra_is_copy", copy);
        return Robolectric.buildActivity(FileCopyMoveActivity.class, it).setup();
    }

    @Test
    public void copyGoesIntoTheFolderPickedOnTheCopyScreen() throws Exception {
        File src = new File(root, "src");
        write(new File(src, "a.txt"), "A");
        write(new File(src, "d/inner.txt"), "I");
        new File(root, "dest").mkdirs();

        final FileCopyMoveActivity screen = copyScreen(src, true, "a.txt", "d").get();
        tapRow(screen, "..");
        tapRow(screen, "dest");
        screen.findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);

        assertEquals("A", read(new File(root, "dest/a.txt")));
        assertEquals("I", read(new File(root, "dest/d/inner.txt")));
        assertTrue(new File(src, "a.txt").exists());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(new File(root, "dest").getAbsolutePath(), shadowOf(screen).getResultIntent().getStringExtra("startpath"));
    }

    @Test
    public void moveOfALongSelectionComesThroughTheCacheFile() throws Exception {
        File src = new File(root, "src");
        String[] names = new String[11];
        for (int i = 0; i < names.length; i++) {
            names[i] = "f" + i + ".txt";
            write(new File(src, names[i]), "" + i);
        }
        new File(src, "sub").mkdirs();
        // more than ten names travel in the cache file
        IntentUtil.writeStringArrayForIntent(host, "filecopymove_cache", names);

        final FileCopyMoveActivity screen = copyScreen(src, false).get();
        tapRow(screen, "sub");
        screen.findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);

        for (int i = 0; i < names.length; i++) {
            assertEquals("" + i, read(new File(src, "sub/" + names[i])));
            assertFalse(new File(src, names[i]).exists());
        }
    }

    @Test
    public void pasteIsRefusedInsideTheSelectionAndInItsOwnFolderButNotHigherUp() throws Exception {
        File a = new File(root, "a");
        write(new File(a, "b/c/x.txt"), "X");

        FileCopyMoveActivity screen = copyScreen(a, true, "b").get();
        tapRow(screen, "b");
        tapRow(screen, "c");
        screen.findViewById(android.R.id.button1).performClick();
        assertEquals(host.getString(R.string.msg_paste_otherfolder), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        tapRow(screen, "..");
        tapRow(screen, "..");
        ShadowToast.reset();
        screen.findViewById(android.R.id.button1).performClick();
        assertEquals(host.getString(R.string.msg_paste_otherfolder), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(a, "b (2)").exists());

        // the grandparent of the selection is another folder
        tapRow(screen, "..");
        ShadowToast.reset();
        screen.findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);
        assertEquals("X", read(new File(root, "b/c/x.txt")));
    }

    @Test
    public void pasteSkipsOverwritesOrRenamesATakenNameAsTheSettingSays() throws Exception {
        File from = write(new File(root, "from/n.txt"), "new");
        File to = new File(root, "to");
        write(new File(to, "n.txt"), "old");

        paste(0, from, to);
        assertEquals("old", read(new File(to, "n.txt")));
        paste(1, from, to);
        assertEquals("new", read(new File(to, "n.txt")));
        write(new File(to, "n.txt"), "kept");
        paste(2, from, to);
        assertEquals("kept", read(new File(to, "n.txt")));
        assertEquals("new", read(new File(to, "n (2).txt")));
    }

    /** The paste of the copy bar (FileBrowserActivity.handleCopyResult) with the given copy type. */
    void paste(int copyType, File from, File to) throws Exception {
        AppSettings.getInstance().copyType = copyType;
        AtomicReference<Object> result = new AtomicReference<>();
        CmdProgressDialog2.startJob(host, 1, "copy", to.getAbsolutePath(), paths(from), into(result));
        assertEquals(Boolean.TRUE, await(result));
    }

    @Test
    public void batchRenameNumbersTheFilesAndLeavesATakenNameAlone() throws Exception {
        File a = write(new File(root, "IMG_9.jpg"), "a");
        File b = write(new File(root, "notes.txt"), "b");
        File c = write(new File(root, "c.png"), "c");
        write(new File(root, "trip_003.png"), "taken");

        AtomicReference<Object> result = new AtomicReference<>();
        BatchFileRenameDialog.show(host, "rename", new ArrayList<>(Arrays.asList(a, b, c)), into(result));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.inputEt)).setText("trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.FALSE, result.get());
        assertEquals("a", read(new File(root, "trip_001.jpg")));
        assertEquals("b", read(new File(root, "trip_002.txt")));
        assertEquals("taken", read(new File(root, "trip_003.png")));
        assertEquals("c", read(c));
    }

    @Test
    public void deletePermanentlyRemovesFilesAndWholeFolders() throws Exception {
        File f = write(new File(root, "one.txt"), "1");
        File d = new File(root, "tree");
        write(new File(d, "x/y/z.txt"), "z");

        AtomicReference<Object> result = new AtomicReference<>();
        CmdProgressDialog2.show(host, 3, "delete", "", paths(f, d), into(result));
        assertEquals(Boolean.TRUE, await(result));
        assertFalse(f.exists());
        assertFalse(d.exists());
    }

    @Test
    public void deleteToTrashKeepsTheItemAndWhereItCameFrom() throws Exception {
        File trash = MoveTrashCanProgressDialog2.TRASH_DIR;
        write(new File(trash, "t.txt"), "already in the trash");
        File f = write(new File(root, "t.txt"), "mine");

        AtomicReference<Object> result = new AtomicReference<>();
        MoveTrashCanProgressDialog2.show(host, "trash", new File[]{f}, into(result));
        assertEquals(Boolean.TRUE, await(result));

        assertFalse(f.exists());
        assertEquals("mine", read(new File(trash, "t (2).txt")));
        Properties index = new Properties();
        try (FileInputStream in = new FileInputStream(new File(trash, ".index"))) {
            index.load(in);
        }
        assertEquals(f.getAbsolutePath(), index.getProperty("t (2).txt"));
    }

    @Test
    public void aSelectionIsZippedAndExtractedBack() throws Exception {
        File f = write(new File(root, "sel/a.txt"), "alpha");
        File d = new File(root, "sel/folder");
        write(new File(d, "b.txt"), "beta");
        File archive = new File(root, "out.zip");

        AtomicReference<Object> made = new AtomicReference<>();
        ZipProgressDialogEx.showArchive(host, "zip", archive, "UTF-8", "", "zip", 5, 0, false, paths(f, d), into(made));
        assertEquals(Boolean.TRUE, await(made));
        try (ZipFile zip = new ZipFile(archive)) {
            assertTrue(zip.isValidZipFile());
            assertNotNull(zip.getFileHeader("a.txt"));
            assertNotNull(zip.getFileHeader("folder/b.txt"));
        }

        File target = new File(root, "unpacked");
        AtomicReference<Object> extracted = new AtomicReference<>();
        UnZipProgressDialogEx.showProgress(host, "unzip", archive, target, 94, "UTF-8", false, into(extracted));
        assertEquals(Boolean.TRUE, await(extracted));
        assertEquals("alpha", read(new File(target, "a.txt")));
        assertEquals("beta", read(new File(target, "folder/b.txt")));
        assertTrue(archive.exists());
    }

    @Test
    public void severalArchivesAreExtractedEachIntoAFolderOfItsName() throws Exception {
        ArrayList<FileItem> items = new ArrayList<>();
        for (String name : new String[]{"one", "two"}) {
            try (ZipFile zip = new ZipFile(new File(root, name + ".zip"))) {
                zip.addFile(write(new File(root, "in/" + name + ".txt"), name));
            }
            items.add(new FileItem(new File(root, name + ".zip")));
        }
        ArrayList<String> charsets = new ArrayList<>(Arrays.asList("UTF-8", "EUC-KR"));

        AtomicReference<Object> result = new AtomicReference<>();
        // outside the browser host the archives are extracted here, not by the service
        BatchUnZipDialog.show(host, null, "unzip", items, "2", root.getAbsolutePath(), "UTF-8", charsets, into(result));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Boolean.TRUE, await(result));
        assertEquals("one", read(new File(root, "one/one.txt")));
        assertEquals("two", read(new File(root, "two/two.txt")));
    }

    @Test
    public void mediaScanHandsOnTheVisibleFilesOfTheFolderTree() throws Exception {
        File folder = new File(root, "media");
        write(new File(folder, "a.jpg"), "a");
        write(new File(folder, ".hidden.jpg"), "h");
        write(new File(folder, "sub/b.mp3"), "b");
        write(new File(folder, "quiet/c.jpg"), "c");
        write(new File(folder, "quiet/.nomedia"), "");

        // the system scanner answers on a device; here it only records what it was handed
        MediaScanner.scan(host, "scan", folder, true, into(new AtomicReference<>()));
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().size() >= 2);
        assertEquals(new java.util.HashSet<>(Arrays.asList(new File(folder, "a.jpg").getAbsolutePath(),
                new File(folder, "sub/b.mp3").getAbsolutePath())), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void a7zArchiveIsWrittenAndItsPreviewListsTheEntries() throws Exception {
        File f = write(new File(root, "sel/a.txt"), "alpha");
        File archive = new File(root, "out.7z");
        AtomicReference<Object> made = new AtomicReference<>();
        ZipProgressDialogEx.showArchive(host, "7z", archive, "", "", "7zip", 5, 0, false, paths(f), into(made));
        assertEquals(Boolean.TRUE, await(made));

        AtomicReference<Object> shown = new AtomicReference<>();
        SevenZipPreviewDialog.show(host, archive.getName(), archive, 86, "", into(shown));
        assertEquals(Boolean.TRUE, await(shown));
        ListView list = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("a.txt  (5)", list.getAdapter().getItem(0));
    }

    @Test
    public void splitPartsAreJoinedOnceAndATakenNameIsRefused() throws Exception {
        File first = write(new File(root, "big.bin.001"), "one-");
        write(new File(root, "big.bin.002"), "two-");
        write(new File(root, "big.bin.003"), "three");
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        PairCallback callback = new PairCallback() {
            @Override
            public void onResult(Object result, Object value) {
                answer.set(new Object[]{result, value});
            }
        };

        new FileJoinDialog(host, first, callback).show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> answer.get() != null);
        File joined = new File(root, "big.bin");
        assertArrayEquals(new Object[]{true, joined}, answer.get());
        assertEquals("one-two-three", read(joined));

        answer.set(null);
        new FileJoinDialog(host, first, callback).show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> answer.get() != null);
        assertArrayEquals(new Object[]{false, null}, answer.get());
        assertEquals("one-two-three", read(joined));
    }

    @Test
    public void sortOrderChosenForOneFolderIsKeptForItUntilDropped() throws Exception {
        final String path = new File(root, "photos").getAbsolutePath();
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        final boolean[] fellBack = new boolean[1];
        Runnable open = () -> new FolderLoader(host, path, new PairCallback() {
            @Override
            public void onResult(Object result, Object value) {
                answer.set(new Object[]{result, value});
            }
        }, () -> fellBack[0] = true).start();

        open.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.sortDate)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.sortThisFolderChk)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{true, null}, answer.get());
        FolderStateStore store = new FolderStateStore(ImageViewerApp.storageRoot);
        assertEquals(33, store.getFolderState(path).kind);

        // opened again, the dialog shows the folder's own order and offers to drop it
        open.run();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(R.id.sortDate, ((RadioGroup) dialog.findViewById(R.id.sortKindGroup)).getCheckedRadioButtonId());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fellBack[0]);
        assertNull(store.getFolderState(path));
    }

    @Test
    public void aBookmarkOpensItsFolderAndALongPressRemovesIt() throws Exception {
        BookmarkStore store = ImageViewerApp.getInstance().getImageDataHelper();
        store.applyChange(new File(root, "music").getAbsolutePath(), "music");
        store.applyChange(new File(root, "photos").getAbsolutePath(), "photos");

        AtomicReference<Object> chosen = new AtomicReference<>();
        BookMarkDialog.showDialog(host, "bookmarks", into(chosen));
        ListView list = findList(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(1, store.getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{new File(root, "photos").getAbsolutePath()}, (String[]) chosen.get());
    }

    static ListView findList(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
