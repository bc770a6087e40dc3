/*
 * Robolectric tests that open each dialog or screen, work it through its views (clicks, typed
 * text, spinner picks, touch events) and check the answer it hands back, plus the files it writes
 * and the settings it saves. Most dialogs report to one shared callback that appends to a list, so
 * each test reads answers by their order of arrival. Work that finishes on background threads is
 * awaited by idling the main looper in a polling loop before checking. Rows are read back by
 * rendering each adapter row and taking one TextView's text.
 */
package org.test.flashtest.browser.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialog.CreateArchiveDialog;
import app.filelist.FileItem;
import app.foldersize.FolderSizeCalculator;
import callback.ResultCallback;
import fc.app.FolderCompare;
import fc.dialogs.FCConfirmDialog;
import fc.dialogs.FCFileCopyDialog;
import listing.FileEntry;
import prefs.PrefUtil;
import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The folder/file pickers, the select-by-name dialog, "open as", the zip preview, folder size, the
 * create-archive options and the folder-compare copy and confirm dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListDialogsTest {
    /**
     * Each test gets a fresh temporary folder, which is deleted afterwards, so the file trees
     * built here never meet across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every value passed to the shared callback is appended in arrival order, a null included, so
     * answers.get(n) is always the (n+1)th answer of the current test.
     */
    private final List<Object> answers = new ArrayList<>();
    private final ResultCallback<Object> callback = new ResultCallback<Object>() {
        @Override
        public void run(Object result) {
            answers.add(result);
        }
    };

    /**
     * setup() takes the activity through create, start and resume, so it has a window that dialogs
     * can attach to.
     */
    private Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds plus idle time. Each round
     * first runs the pending main-looper tasks, so results posted back from background threads are
     * delivered before the condition is checked. Running out of rounds fails the test with an
     * AssertionError.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Passing a null convertView makes the adapter build a new view for every row. The names come
     * back in adapter order, so index checks match what is on screen.
     */
    private static List<String> rowNames(ListView list, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return names;
    }

    /**
     * Parent folders are created first, so nested paths work. An existing file is overwritten.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void folderCompareCopiesRowDraggedToOtherPane() throws Exception {
        File left = tmp.newFolder("left");
        File right = tmp.newFolder("right");
        write(new File(left, "a.txt"), "alpha");
        write(new File(right, "a.txt"), "old");
        new File(left, "sub").mkdirs();
        // The two pane paths are stored in the preferences file named after the FolderCompare
        // class. commit() writes them synchronously, before the screen is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("fc.app.FolderCompare", Context.MODE_PRIVATE).edit()
                .putString("left_path", left.getPath()).putString("right_path", right.getPath()).commit();
        AppSettings.getInstance().dragAndDrop = true;
        FolderCompare screen = Robolectric.buildActivity(FolderCompare.class).setup().get();
        final ListView leftList = (ListView) screen.findViewById(R.id.left_list);
        final ListView rightList = (ListView) screen.findViewById(R.id.right_list);
        // Left holds two entries (a.txt, sub) but is waited to 3 rows, and right holds one but is
        // waited to 2. Each pane therefore lists one row beyond its folder's contents.
        waitUntil(() -> leftList.getAdapter().getCount() == 3 && rightList.getAdapter().getCount() == 2);
        // The row is found by name rather than by a fixed position.
        int row = rowNames(leftList, R.id.top_view).indexOf("a.txt");

        // long press picks the row up, letting go over the right pane drops it there
        leftList.getOnItemLongClickListener().onItemLongClick(leftList, null, row, row);
        // The centre of the right pane in screen coordinates is computed, then a MOVE and an UP
        // are sent there through the left list to end the drag.
        int[] at = new int[2];
        rightList.getLocationOnScreen(at);
        float x = at[0] + rightList.getWidth() / 2f;
        float y = at[1] + rightList.getHeight() / 2f;
        leftList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        leftList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        FCFileCopyDialog copy = (FCFileCopyDialog) ShadowDialog.getLatestDialog();
        // With the rename rule, the copy lands beside the existing file as "a (2).txt" instead of
        // replacing it.
        copy.findViewById(R.id.renameRadio).performClick();
        copy.findViewById(R.id.copyBtn).performClick();
        waitUntil(() -> rowNames(rightList, R.id.top_view).contains("a (2).txt"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(right, "a (2).txt").toPath()), "UTF-8"));
        // The old right-hand a.txt still holds its 3 bytes "old", so nothing was overwritten.
        assertEquals(3, new File(right, "a.txt").length());
    }

    @Test
    public void cmdBrowserPicksFolderAndFile() throws Exception {
        File root = tmp.newFolder("root");
        new File(root, "photos/2024").mkdirs();
        new File(root, "docs").mkdirs();
        write(new File(root, "notes.txt"), "n");
        write(new File(root, "clip.mp4"), "m");
        Activity activity = activity();

        // folder mode: folders only, the top folder has no ".." row
        CmdBrowserDialog dlg = CmdBrowserDialog.showDialog(activity, "Save to", root.getPath(), 4, "", root, false, callback);
        ListView list = (ListView) dlg.findViewById(R.id.listview);
        // Only the two folders show, sorted by name. notes.txt and clip.mp4 are left out.
        assertEquals(Arrays.asList("docs", "photos"), rowNames(list, R.id.label));
        // Row 1 is "photos". Inside it, a ".." row leads back up.
        shadowOf(list).performItemClick(1);
        assertEquals(Arrays.asList("..", "2024"), rowNames(list, R.id.label));
        // a breadcrumb segment jumps back to that folder
        ViewGroup segments = (ViewGroup) dlg.getPathNavigationView().getChildAt(0);
        for (int i = 0; i < segments.getChildCount(); i++) {
            TextView segment = (TextView) segments.getChildAt(i);
            if (segment.getText().toString().endsWith("root")) {
                segment.performClick();
            }
        }
        assertEquals(Arrays.asList("docs", "photos"), rowNames(list, R.id.label));
        shadowOf(list).performItemClick(1);
        // OK closes the dialog and answers a one-element String array holding the chosen folder's
        // path.
        dlg.findViewById(R.id.okBtn).performClick();
        assertFalse(dlg.isShowing());
        assertArrayEquals(new String[]{new File(root, "photos").getPath()}, (String[]) answers.get(0));

        // file mode with an extension: the tapped file is the answer
        dlg = CmdBrowserDialog.showDialog(activity, "Open", root.getPath(), 12, ".txt", false, callback);
        list = (ListView) dlg.findViewById(R.id.listview);
        assertEquals(Arrays.asList("..", "docs", "photos", "notes.txt"), rowNames(list, R.id.label));
        // Tapping a file answers at once with its path, without pressing OK.
        shadowOf(list).performItemClick(3);
        assertArrayEquals(new String[]{new File(root, "notes.txt").getPath()}, (String[]) answers.get(1));

        dlg = CmdBrowserDialog.showDialog(activity, "Open", root.getPath(), 12, "", false, callback);
        // Cancelling answers null as the third result. The looper is idled first so the cancel
        // handling runs before the check.
        dlg.cancel();
        ShadowLooper.idleMainLooper();
        assertNull(answers.get(2));
    }

    @Test
    public void unzipBrowserPicksNewTargetFolderAndCharset() throws Exception {
        File root = tmp.newFolder("downloads");
        File archive = new File(root, "photos.zip");
        // The archive holds just two bytes. The steps here only pass its path along.
        write(archive, "PK");
        Activity activity = activity();
        ArrayList<String> charsets = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.ftpencoding)));

        UnZipBrowserDialog dlg = UnZipBrowserDialog.show(activity, "Extract to", root.getPath(), 4, archive, charsets, "EUC-KR", 80, callback);
        // The spinner starts on the charset entry that contains the charset passed in.
        assertTrue(((String) ((Spinner) dlg.findViewById(R.id.spinner)).getSelectedItem()).contains("EUC-KR"));
        // Create-folder asks for a name. Confirming creates the folder under the current one and
        // moves the dialog into it, as the navigation text then shows.
        dlg.findViewById(R.id.createFolder).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.inputEt)).setText("photos");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File target = new File(root, "photos");
        assertTrue(target.isDirectory());
        assertEquals(target.getPath(), dlg.getPathNavigationView().getText());
        dlg.findViewById(R.id.okBtn).performClick();
        // The answer is the target path, the chosen charset and "true".
        assertArrayEquals(new String[]{target.getPath(), "EUC-KR", "true"}, (String[]) answers.get(0));

        // preview instead of extracting
        dlg = UnZipBrowserDialog.show(activity, "Extract to", root.getPath(), 4, archive, charsets, "UTF-8", 80, callback);
        // Preview answers only the archive's path, in place of the three-part extract answer.
        dlg.findViewById(R.id.previewBtn).performClick();
        assertArrayEquals(new String[]{archive.getPath()}, (String[]) answers.get(1));
    }

    @Test
    public void detailedSelectReturnsTargetAndNameFilter() {
        Activity activity = activity();
        DetailedSelectDialog dlg = DetailedSelectDialog.create(activity, "Select", "file", "false", "", "", "", (ResultCallback) callback);
        // Passing "file" checks the file radio button. The name-pattern field stays disabled until
        // the filter checkbox is ticked.
        assertTrue(((RadioButton) dlg.findViewById(R.id.fileRB)).isChecked());
        assertFalse(dlg.findViewById(R.id.endwithEd).isEnabled());

        dlg.findViewById(R.id.useFileFilterChk).performClick();
        assertTrue(dlg.findViewById(R.id.endwithEd).isEnabled());
        // a filter with no pattern is refused and the dialog stays
        dlg.findViewById(R.id.okBtn).performClick();
        assertTrue(answers.isEmpty());
        assertTrue(dlg.isShowing());
        assertEquals(activity.getString(R.string.input_file_name_filter), ShadowToast.getTextOfLatestToast());

        ((EditText) dlg.findViewById(R.id.endwithEd)).setText(".jpg");
        dlg.findViewById(R.id.allRB).performClick();
        dlg.findViewById(R.id.okBtn).performClick();
        // The answer is five strings: the "all" target, "true" for the filter, then "" , ".jpg"
        // and "".
        assertArrayEquals(new String[]{"all", "true", "", ".jpg", ""}, (String[]) answers.get(0));
        assertFalse(dlg.isShowing());
    }

    @Test
    public void openAsGuessesImageByContentAndRenames() throws Exception {
        File dir = tmp.newFolder("dl");
        File clip = new File(dir, "clip.dat");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The content starts with the PNG signature, so detection by content can find an image
            // even though the name ends in .dat.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13});
        }
        Activity activity = activity();
        // This second callback prefixes its answer with "renamed ", so rename results stay
        // distinct in the shared list.
        ResultCallback<Object> renamed = new ResultCallback<Object>() {
            @Override
            public void run(Object result) {
                answers.add("renamed " + result);
            }
        };
        final OpenAsDialog dlg = OpenAsDialog.showDialog(activity, clip.getName(), new String[]{"Text", "Image", "Audio", "Video"},
                new FileItem(clip), -1, callback, renamed);
        final ListView list = (ListView) dlg.findViewById(R.id.listview);
        // The Image row gains ".png" once background detection finishes. The Text row keeps its
        // plain label.
        waitUntil(() -> rowNames(list, R.id.label).get(1).contains(".png"));
        assertEquals("Text", rowNames(list, R.id.label).get(0));

        dlg.findViewById(R.id.changeFileExtBtn).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename input is prefilled with the old base name plus the detected extension.
        assertEquals("clip.png", ((EditText) input.findViewById(R.id.inputEt)).getText().toString());
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(dir, "clip.png").isFile());
        assertFalse(clip.exists());
        // Only the rename callback fired, with true, and the dialog closed after the rename.
        assertEquals(Arrays.asList("renamed true"), answers);
        assertFalse(dlg.isShowing());

        // tapping a row hands its index over
        OpenAsDialog dlg2 = OpenAsDialog.showDialog(activity, "clip.png", new String[]{"Text", "Image"}, new FileItem(new File(dir, "clip.png")), 1, callback, renamed);
        shadowOf((ListView) dlg2.findViewById(R.id.listview)).performItemClick(0);
        // The tapped row's index reaches the shared callback as an Integer.
        assertEquals(0, answers.get(1));
    }

    @Test
    public void zipPreviewExtractsEntriesAndRefusesEscapes() throws Exception {
        File dir = tmp.newFolder("zips");
        File zip = new File(dir, "pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entries include a "../" folder and "../evil.txt", whose paths point above the
            // extraction folder.
            for (String[] e : new String[][]{{"b.txt", "bee"}, {"docs/", null}, {"docs/a.txt", "ay"}, {"../", null}, {"../evil.txt", "x"}}) {
                out.putNextEntry(new ZipEntry(e[0]));
                if (e[1] != null) {
                    out.write(e[1].getBytes("UTF-8"));
                }
                out.closeEntry();
            }
        }
        File target = new File(dir, "out");
        Activity activity = activity();
        final ZipPreViewDialog dlg = ZipPreViewDialog.show(activity, zip, target, "UTF-8", callback);
        final ListView list = (ListView) dlg.findViewById(R.id.listview);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // At the top level, folder rows come first ("docs/", "../"), then files. Nested entries
        // stay inside their folder rows.
        assertEquals(Arrays.asList("docs/", "../", "b.txt"), rowNames(list, R.id.file_name));

        // the checked files of a folder, after a confirmation
        dlg.findViewById(R.id.selectAllBtn).performClick();
        dlg.findViewById(R.id.okBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> new File(target, "b.txt").length() == 3);

        // one tapped file inside a folder keeps its folder
        shadowOf(list).performItemClick(0);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        shadowOf(list).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> new File(target, "docs/a.txt").length() == 2);

        // an entry that would land outside the target folder is not written
        shadowOf(list).performItemClick(0);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).performItemClick(1);
        waitUntil(() -> rowNames(list, R.id.file_name).contains("../evil.txt"));
        dlg.findViewById(R.id.selectAllBtn).performClick();
        dlg.findViewById(R.id.okBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code waits for the progress area to hide, then sleeps and idles once more so that
        // any late write has landed. Only then does it check that evil.txt exists neither beside
        // the zip nor in the target.
        waitUntil(() -> dlg.findViewById(R.id.progressContainer).getVisibility() == View.GONE);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertFalse(new File(dir, "evil.txt").exists());
        assertFalse(new File(target, "evil.txt").exists());

        dlg.findViewById(R.id.cancelBtn).performClick();
        // Cancel answers false, and it is the only answer, so none of the extractions called the
        // callback.
        assertEquals(Arrays.asList((Object) false), answers);
    }

    /**
     * Writes the given count of zero bytes, creating parent folders first.
     */
    private static void writeBytes(File f, int bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void folderSizeCountsBytesFoldersAndFiles() throws Exception {
        File root = tmp.newFolder("my folder");
        writeBytes(new File(root, "a.bin"), 100);
        writeBytes(new File(root, "sub/b b.bin"), 50);
        writeBytes(new File(root, "sub/empty.txt"), 0);
        new File(root, "sub/.hidden").mkdirs();
        // A one-slot holder and a latch carry the result out of the callback. The test waits up to
        // 20 seconds for it.
        final long[][] result = new long[1][];
        final CountDownLatch done = new CountDownLatch(1);
        new FolderSizeCalculator(root, new ResultCallback<long[]>() {
            @Override
            public void run(long[] sizes) {
                result[0] = sizes;
                done.countDown();
            }
        }).start();
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The 150 bytes are 100 + 50 + 0. The 2 folders are sub and .hidden, which shows the root
        // is not counted and hidden folders are. The 3 files are a.bin, "b b.bin" and the empty
        // empty.txt.
        assertArrayEquals(new long[]{150, 2, 3}, result[0]);
    }

    /** ls -l rows as toybox and GNU print them; anything else is not an entry. */
    @Test
    public void lsRowsParse() {
        // The date is in year-month-day form, and the name keeps its inner space.
        FileEntry toybox = new FileEntry("drwxrwx--x 3 root sdcard_rw 4096 2024-01-31 12:00 Music Box");
        assertTrue(toybox.isValid() && toybox.isDirectory());
        assertEquals("Music Box", toybox.getName());
        FileEntry gnu = new FileEntry("-rw-r--r-- 1 user group 1024 Jan  5  2023 a.txt");
        assertTrue(gnu.isValid() && !gnu.isDirectory());
        assertEquals(1024, gnu.getSize());
        // For a symlink, the name stops before " -> target".
        assertEquals("link", new FileEntry("lrwxrwxrwx 1 u g 7 Jan 31 12:00 link -> target").getName());
        // The "total" summary line and a folder header line ending in ':' are not entries.
        assertFalse(new FileEntry("total 8").isValid());
        assertFalse(new FileEntry("/sdcard/Music:").isValid());
    }

    @Test
    public void createArchiveOptionsReachCallback() {
        Activity activity = activity();
        ArrayList<String> charsets = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.ftpencoding)));
        CreateArchiveDialog.show2(activity, tmp.getRoot(), "Compress", "Name", "photos", "", "Charset", charsets, "EUC-KR", "zip", 5, false, callback);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.inputEt)).setText("backup");
        // The split-size field is disabled until the split checkbox is ticked.
        assertFalse(dlg.findViewById(R.id.sizeEt).isEnabled());
        dlg.findViewById(R.id.splitArchiveChk).performClick();
        ((EditText) dlg.findViewById(R.id.sizeEt)).setText("2");
        ((Spinner) dlg.findViewById(R.id.sizeUnitSpn)).setSelection(1);
        dlg.findViewById(R.id.passwordChk).performClick();
        ((EditText) dlg.findViewById(R.id.passwordEt)).setText("pass1");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The split size is 2 at unit index 1: 2 × 1048576 = 2097152 bytes. The answer lists name,
        // charset, password, split bytes, type, level, "true" and "false".
        assertArrayEquals(new String[]{"backup", "EUC-KR", "pass1", "2097152", "zip", "5", "true", "false"}, (String[]) answers.get(0));
        // Confirming also saves the level to preferences and the charset to the shared
        // AppSettings.
        assertEquals("5", PrefUtil.getString(activity, "pref_compress_level_key"));
        assertEquals("EUC-KR", AppSettings.getInstance().zipCharset);

        // a split part under 100 KB is refused: the answer is a cancel
        CreateArchiveDialog.show2(activity, tmp.getRoot(), "Compress", "Name", "photos", "", "Charset", charsets, "UTF-8", "zip", -1, false, callback);
        dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        dlg.findViewById(R.id.splitArchiveChk).performClick();
        ((EditText) dlg.findViewById(R.id.sizeEt)).setText("50");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
        assertEquals(activity.getString(R.string.msg_small_split_size), ShadowToast.getTextOfLatestToast());
    }

    /** fast-zip shows the zip levels, so the zip level picked is the one returned and saved. */
    @Test
    public void fastZipKeepsTheZipLevel() {
        Activity activity = activity();
        ArrayList<String> charsets = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.ftpencoding)));
        try {
            CreateArchiveDialog.show2(activity, tmp.getRoot(), "Compress", "Name", "photos", "", "Charset", charsets, "EUC-KR", "fast-zip", 5, false, callback);
            AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            String[] result = (String[]) answers.get(0);
            assertEquals("fast-zip", result[4]);
            assertEquals("5", result[5]);
            assertEquals("5", PrefUtil.getString(activity, "pref_compress_level_key"));
        } finally {
            // The shared AppSettings archive type is reset to "zip" whatever happens, so later
            // tests start from zip.
            AppSettings.getInstance().archiveType = "zip";
        }
    }

    @Test
    public void copyDialogTogglesFilesAndKeepsConflictRule() {
        Activity activity = activity();
        ArrayList<FileItem> items = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            FileItem item = new FileItem(new File(tmp.getRoot(), name));
            // Both items start with loading set to true, so a tap's effect can be seen on one item
            // alone.
            item.loading = true;
            items.add(item);
        }
        FCFileCopyDialog dlg = FCFileCopyDialog.showCopyDialog(activity, "Move 2 files", 2, "/sdcard/Pictures", items, callback);
        assertEquals(activity.getString(R.string.move), ((Button) dlg.findViewById(R.id.copyBtn)).getText().toString());
        // Tapping row 0 clears only that item's flag. Item 1 keeps its flag.
        shadowOf((ListView) dlg.findViewById(R.id.fileList)).performItemClick(0);
        assertFalse(items.get(0).loading);
        assertTrue(items.get(1).loading);
        dlg.findViewById(R.id.renameRadio).performClick();
        dlg.findViewById(R.id.copyBtn).performClick();
        // The copy button answers true. The rename rule is kept as copyType 2, both in AppSettings
        // and in preferences.
        assertEquals(Arrays.asList((Object) true), answers);
        assertEquals(2, AppSettings.getInstance().copyType);
        assertEquals(2, PrefUtil.getInt(activity, "sel_file_browser_copytype_key", -1));

        // the next dialog starts on the kept rule; cancel answers null
        dlg = FCFileCopyDialog.showCopyDialog(activity, "Copy", 1, "/sdcard", items, callback);
        // The next copy dialog starts with the kept rule selected.
        assertTrue(((RadioButton) dlg.findViewById(R.id.renameRadio)).isChecked());
        dlg.findViewById(R.id.cancelBtn).performClick();
        assertEquals(null, answers.get(1));

        FCConfirmDialog confirm = FCConfirmDialog.showConfirm(activity, "Copy", "Run it?", callback);
        // OK in the confirm dialog answers true and closes it.
        confirm.findViewById(R.id.okBtn).performClick();
        assertEquals(true, answers.get(2));
        assertFalse(confirm.isShowing());
    }
}
