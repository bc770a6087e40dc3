/*
 * Drives the SD card cleaner's finder screens under Robolectric. Each test builds files and
 * folders in a JUnit temporary folder and starts a finder with that folder as its root. It waits
 * for the background search to fill the list to an expected row count, then clicks through the
 * screen's dialogs and popups to delete or trash rows and checks what is left on disk. After each
 * click the helpers idle the main looper, so dialog callbacks and list refreshes run before the
 * next step. waitFor polls with a 20 second limit because searches and deletions finish on other
 * threads; file and waitFor are package-visible so StorageUsageTest can reuse them.
 */
package org.test.flashtest.sdcardcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import model.FileItem;

/**
 * The cleaner's finders, started as SDCardOptimizerAct starts them (the root in
 * extra_find_root_directory), on folders made in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CleanerFindersTest {
    /**
     * A fresh root per test, removed by JUnit afterwards, so no finder sees files left by another
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Deep search lists the files of 1 MiB or more, largest first, leaving hidden ones out; a long-pressed one is deleted. */
    @Test
    public void largeFilesFoundAndSelectedOneDeleted() throws Exception {
        File root = tmp.getRoot();
        // Sizes against the 1 MiB bar: 2 MiB is 2,097,152 bytes and 1536 KiB is 1,572,864 bytes,
        // so both qualify; 1000 bytes does not. big3 at 3 MiB would sort first, so the expected
        // count of 2 proves the dot folder is skipped.
        File big1 = file(root, "a/big1.bin", 2 * 1024 * 1024);
        File big2 = file(root, "b/big2.bin", 1536 * 1024);
        file(root, "small.txt", 1000);
        file(root, ".hidden/big3.bin", 3 * 1024 * 1024);

        Activity activity = start(FindLargeFileActivity.class, root);
        // Taps the second row of the search mode dialog shown at start; the looper idle inside
        // pickListItem lets the chosen search begin.
        pickListItem(1); // DEEP
        ListView list = activity.findViewById(R.id.listView);
        // The search runs off the main thread, so the rows are polled for rather than read at
        // once.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(big1, ((FileItem) list.getAdapter().getItem(0)).file);
        assertEquals(big2, ((FileItem) list.getAdapter().getItem(1)).file);

        // Position 1 is big2, the smaller file, so big1 must survive the deletion.
        longPress(list, 1);
        activity.findViewById(R.id.deleteListBtn).performClick();
        clickButton(AlertDialog.BUTTON_POSITIVE); // confirm the list
        clickButton(AlertDialog.BUTTON_POSITIVE); // delete, trash box left unticked
        // The row count drops only after the delete work finishes and the list is refreshed.
        waitFor(() -> list.getAdapter().getCount() == 1);

        assertFalse(big2.exists());
        assertTrue(big1.exists());
        assertEquals(big1, ((FileItem) list.getAdapter().getItem(0)).file);
    }

    /** Ticking "to trash" moves the file under the trash can with its whole path instead of deleting it. */
    @Test
    public void largeFileMovedToTrashKeepsItsPath() throws Exception {
        File root = tmp.getRoot();
        // Exactly 1,048,576 bytes, on the limit, which shows the 1 MiB bound is inclusive.
        File big = file(root, "movies/big.bin", 1024 * 1024);

        Activity activity = start(FindLargeFileActivity.class, root);
        pickListItem(1);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // Tapping a row opens that file's dialog, whose negative button starts deletion.
        shadowOf(list).performItemClick(0);
        clickButton(AlertDialog.BUTTON_NEGATIVE); // delete in the file's dialog
        AlertDialog archive = (AlertDialog) ShadowDialog.getLatestDialog();
        // The trash option is found by walking the dialog's view tree for its only CheckBox, since
        // no id is used here.
        findCheckBox(archive.getWindow().getDecorView()).setChecked(true);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 0);

        assertFalse(big.exists());
        // the trash can is shared with the other tests of this run: the call that holds this file
        File trashed = null;
        // Each entry of TRASH_DIR is one move call; appending the file's absolute path under each
        // entry finds the one that holds this file, whatever that entry is named.
        for (File call : new File(MoveTrashCanProgressDialog.TRASH_DIR).listFiles()) {
            if (new File(call, big.getAbsolutePath()).exists()) {
                trashed = new File(call, big.getAbsolutePath());
            }
        }
        assertNotNull(trashed);
        // The trashed copy keeps all 1,048,576 bytes, so the move carried the whole content.
        assertEquals(1024 * 1024, trashed.length());
    }

    /** Empty folders (not their non-empty parents, not hidden ones) are listed; select all and delete removes them. */
    @Test
    public void emptyFoldersFoundAndRemoved() throws Exception {
        File root = tmp.getRoot();
        // e1 is empty; e2 only holds the empty inner, so inner is listed and e2 is not; full holds
        // a file; .cache is hidden. That leaves 2 rows.
        File e1 = dir(root, "e1");
        File inner = dir(root, "e2/inner");
        File kept = file(root, "full/file.txt", 10);
        dir(root, ".cache");

        Activity activity = start(FindEmptyFolderActivity.class, root);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);

        activity.findViewById(R.id.selectListBtn).performClick();
        // Index 0 of the select popup selects every row.
        popupItem(0);
        activity.findViewById(R.id.deleteListBtn).performClick();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        AlertDialog archive = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(findCheckBox(archive.getWindow().getDecorView())); // no trash offered here
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 0);

        assertFalse(e1.exists());
        assertFalse(inner.exists());
        // Removing inner leaves e2 empty, but e2 itself is not deleted in the same pass.
        assertTrue(inner.getParentFile().exists());
        assertTrue(kept.exists());
    }

    /** A listed folder that gained a file since the search is not offered for deletion. */
    @Test
    public void emptyFolderRecheckedOnTap() throws Exception {
        File root = tmp.getRoot();
        File e1 = dir(root, "e1");
        Activity activity = start(FindEmptyFolderActivity.class, root);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);

        file(root, "e1/new.txt", 1);
        // Clears the dialog record so the null check below sees only dialogs opened by the tap.
        ShadowDialog.reset();
        shadowOf(list).performItemClick(0);

        // The toast names the folder's absolute path, so the row was rechecked against the disk at
        // tap time, not trusted from the search.
        assertEquals(activity.getString(R.string.sdopt_folder_is_not_empty, e1.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Zero-byte files are found (none inside a .nomedia folder); one is deleted from its row's dialog, which offers no open. */
    @Test
    public void zeroByteFilesFoundAndOneDeleted() throws Exception {
        File root = tmp.getRoot();
        File z1 = file(root, "z1.txt", 0);
        File z2 = file(root, "sub/z2.log", 0);
        file(root, "nonzero.txt", 5);
        // The .nomedia file is itself zero bytes, and so is z3.txt beside it; neither counts,
        // leaving z1 and z2 as the 2 rows.
        file(root, "media/.nomedia", 0);
        file(root, "media/z3.txt", 0);

        Activity activity = start(FindZeroByteFileActivity.class, root);
        pickListItem(1);
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The order of zero-byte rows is not fixed, so z1's row is located before it is tapped.
        int row = z1.equals(((FileItem) list.getAdapter().getItem(0)).file) ? 0 : 1;

        shadowOf(list).performItemClick(row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility()); // no "open"
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);

        assertFalse(z1.exists());
        assertTrue(z2.exists());
    }

    /** Same-content copies form a group (a same-size file with other bytes does not); "keep the oldest" marks the newer copy, and deleting it drops the group. */
    @Test
    public void duplicatesFoundNewerCopyDeleted() throws Exception {
        File root = tmp.getRoot();
        // The sentence is written three times so the file is well past a hundred bytes. other.txt
        // swaps every 'T' for 'X', one ASCII byte for another, giving the same size with different
        // bytes.
        String text = "The same text, written twice to make a duplicate pair for the finder. ".repeat(3);
        // The dates are epoch milliseconds: 1.0e12 for a.txt, 1.2e12 for other.txt, 1.5e12 for the
        // copy, so a.txt is the oldest of the pair.
        File oldest = text(root, "x/a.txt", text, 1_000_000_000_000L);
        File newer = text(root, "y/a copy.txt", text, 1_500_000_000_000L);
        File other = text(root, "z/other.txt", text.replace('T', 'X'), 1_200_000_000_000L);

        // Rule 0 keeps the oldest, so only the newer copy should be marked.
        FindDuplicateFileActivity activity = markDuplicates(root, 0, 1);
        // The group holds 2 children, so other.txt, though the same size, did not join it.
        assertEquals(2, activity.adapter.getChildrenCount(0));

        activity.findViewById(R.id.deleteListBtn).performClick();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        clickButton(AlertDialog.BUTTON_POSITIVE);
        // Once one copy is left the group is no longer a duplicate, so the list empties.
        waitFor(() -> activity.duplicateList.isEmpty());

        assertFalse(newer.exists());
        assertTrue(oldest.exists());
        assertTrue(other.exists());
        assertEquals(0, activity.totalFileCount);
    }

    /** "Oldest, shortest name" keeps, among copies of one date, the one with the shortest name. */
    @Test
    public void duplicateKeepRuleBreaksDateTiesByNameLength() throws Exception {
        File root = tmp.getRoot();
        String text = "Another text over the finder's hundred byte minimum, written three times. ".repeat(3);
        // Two copies share the date 1.0e12; "report.txt" has the shorter name than "report copy
        // 2.txt". r.txt has the shortest name of all but is newer at 1.3e12, so it is marked too,
        // giving the 2 marks expected.
        text(root, "p/report copy 2.txt", text, 1_000_000_000_000L);
        File shortName = text(root, "q/report.txt", text, 1_000_000_000_000L);
        text(root, "r/r.txt", text, 1_300_000_000_000L);

        FindDuplicateFileActivity activity = markDuplicates(root, 1, 2);

        for (int i = 0; i < 3; i++) {
            FileItem child = (FileItem) activity.adapter.getChild(0, i);
            // The file name is the assert message; each child must be selected exactly when it is
            // not shortName.
            assertEquals(child.file.getName(), !child.file.equals(shortName), child.selected);
        }
    }

    /** Finds the one duplicate group under root, then marks its copies with the select popup's keep rule. */
    private FindDuplicateFileActivity markDuplicates(File root, int rule, int marked) throws Exception {
        // start returns a plain Activity, so the cast reaches the finder's adapter and lists.
        FindDuplicateFileActivity activity = (FindDuplicateFileActivity) start(FindDuplicateFileActivity.class, root);
        waitFor(() -> activity.duplicateList.size() == 1);
        activity.findViewById(R.id.selectListBtn).performClick();
        popupItem(rule);
        // Marking by rule may finish after the popup click, so the selected count is polled.
        waitFor(() -> activity.adapter.getSelectedCount() == marked);
        return activity;
    }

    private Activity start(Class<? extends Activity> screen, File root) {
        // setup() runs the screen through create, start and resume, so it shows its first dialog
        // or starts its search right away.
        Intent intent = new Intent().putExtra("extra_find_root_directory", root.getAbsolutePath());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Writes size zero bytes after creating missing parent folders; a size of 0 gives an empty
     * file.
     */
    static File file(File root, String path, int size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    private static File text(File root, String path, String text, long date) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The date is set after the write, because writing would replace the modification time.
        f.setLastModified(date);
        return f;
    }

    private static File dir(File root, String path) {
        File d = new File(root, path);
        d.mkdirs();
        return d;
    }

    private static void popupItem(int index) {
        // The application shadow tracks the last popup shown; the children of popupItems are its
        // rows in display order.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView().findViewById(R.id.popupItems)).getChildAt(index).performClick();
    }

    private static void pickListItem(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Taps a row of the latest dialog's list, then idles so its click handler runs.
        shadowOf(dialog.getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(ListView list, int position) {
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        // The long-click listener is called directly, with no row view and the position used as
        // the id.
        listener.onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first CheckBox found, or null when the tree has none.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox box = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (box != null) {
                    return box;
                }
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Each round sleeps 10 ms so worker threads can progress, then idles the main looper so
        // results they posted reach the views.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
