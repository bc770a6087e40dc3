/*
 * Tests the storage usage browser and the cleaner's start screen against a fake primary storage.
 * The @Before method points Robolectric's shadow environment at a temporary folder marked as
 * mounted, so StorageUtil and both screens read it as external storage. The first test walks
 * SDCardStatusActivity through a deep scan, a sort, drilling into a folder, back, a delete with
 * rescan and a switch to the SD card. Rows are compared through names, which drops the app's own
 * data folder. The second test follows the intents SDCardOptimizerAct fires to its finders, checks
 * the root they receive, and deletes everything found through deleteAllListed.
 */
package org.test.flashtest.sdcardcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.sdcardcleaner.CleanerFindersTest.file;
import static org.test.flashtest.sdcardcleaner.CleanerFindersTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;

import java.io.File;
import java.util.ArrayList;

import model.FileItem;
import storage.AppPaths;
import storage.StorageUtil;

/**
 * The storage usage browser and the storage cleaner, started as the start page starts them, on a
 * primary storage (and an SD card) made in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUsageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File primary;

    @Before
    public void storage() throws Exception {
        // A new folder per test serves as the primary storage root.
        primary = tmp.newFolder("primary");
        ShadowEnvironment.setExternalStorageDirectory(primary.toPath());
        // Marked mounted, the state Android reports for storage that can be read and written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Folders by size with their share; sort by name; a folder opens and back returns; a deleted file leaves the rescanned total; the SD card is picked. */
    @Test
    public void foldersBySizeSortDrillDeleteAndPickVolume() throws Exception {
        // Totals: big holds 300,000 + 200,000 = 500,000 bytes in 2 files, small holds 10,000,
        // top.txt 5,000; the folder sum is 515,000.
        file(primary, "big/a.bin", 300_000);
        file(primary, "big/b.bin", 200_000);
        file(primary, "small/c.bin", 10_000);
        File top = file(primary, "top.txt", 5_000);
        // Storages must be refreshed before externalStorages() is read for the card path.
        StorageUtil.refreshStorages(); // as the start page does on start
        File sd = new File(StorageUtil.externalStorages().get(0)); // the card that holds the app's files folder
        file(sd, "photo.jpg", 7_000);

        SDCardStatusActivity activity = start(SDCardStatusActivity.class);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1); // DEEP
        // Both checks are needed: the readiness flag and the rows of the finished scan.
        waitFor(() -> activity.isReady().get() && activity.getFileItems().size() == 4);

        // Rows after the ".." entry come largest first.
        assertEquals("[.., big, small, top.txt]", names(activity));
        ArrayList<FileItem> rows = activity.getFileItems();
        assertEquals(500_000, rows.get(1).size);
        assertEquals(2, rows.get(1).count);
        assertEquals(10_000, rows.get(2).size);
        ListView list = activity.findViewById(R.id.fileListView);
        View bigRow = list.getAdapter().getView(1, null, list);
        // The bar is an integer percentage of the total: 50,000,000 / 515,000 = 97 after integer
        // division.
        assertEquals(500_000 * 100 / 515_000, ((ProgressBar) bigRow.findViewById(R.id.usagePb)).getProgress());
        // Four files in all: a.bin, b.bin, c.bin and top.txt.
        assertEquals("Files: 4 │", text(activity, R.id.fileCntTv));

        activity.findViewById(R.id.sortTypeTv).performClick();
        popupListItem(2); // by name, keeping the descending order, folders first
        // By name descending, small comes before big, and folders stay ahead of top.txt.
        assertEquals("[.., small, big, top.txt]", names(activity));

        // After the name sort, row 2 is big; opening it pushes a second entry on the path stack.
        shadowOf(list).performItemClick(2);
        waitFor(() -> activity.isReady().get() && activity.getPathStack().size() == 2);
        assertEquals("[.., b.bin, a.bin]", names(activity));
        // Back pops the stack and restores the sorted parent listing.
        activity.onBackPressed();
        waitFor(() -> activity.isReady().get() && activity.getPathStack().size() == 1);
        assertEquals("[.., small, big, top.txt]", names(activity));

        // editTv turns on selection; row 3 is top.txt, then deleteLayout and its confirm remove
        // it.
        activity.findViewById(R.id.editTv).performClick();
        shadowOf(list).performItemClick(3);
        activity.findViewById(R.id.deleteLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the file to be gone and for a rescan whose rows no longer contain it.
        waitFor(() -> !top.exists() && activity.isReady().get() && !names(activity).contains("top.txt"));
        assertEquals("[.., small, big]", names(activity));
        // count walks primary recursively, so the total includes files the app wrote under its own
        // folder while running.
        assertEquals("Files: " + count(primary) + " │", text(activity, R.id.fileCntTv)); // 3, and any the app wrote in its own folder

        activity.findViewById(R.id.mountTv).performClick();
        popupListItem(1);
        // The path stack's top must become the card root before the listing is read.
        waitFor(() -> activity.isReady().get() && !activity.getPathStack().isEmpty() && activity.getPathStack().peek().file.equals(sd));
        // Android is the folder on the card that holds the app's files folder, so it is listed
        // beside photo.jpg.
        assertEquals("[.., Android, photo.jpg]", names(activity));
    }

    /** The cleaner hands the primary storage to its finders, which find and delete a zero-byte file and an empty folder. */
    @Test
    public void cleanerFindsAndDeletesZeroByteFileAndEmptyFolder() throws Exception {
        // notes keeps kept.txt, so only zero.txt is a zero-byte find; old holds empty, so only
        // empty is an empty-folder find.
        File zero = file(primary, "notes/zero.txt", 0);
        file(primary, "notes/kept.txt", 10);
        File empty = new File(primary, "old/empty");
        assertTrue(empty.mkdirs());

        SDCardOptimizerAct cleaner = start(SDCardOptimizerAct.class);
        // The usage labels fill after the screen measures storage, so the used text is polled.
        waitFor(() -> text(cleaner, R.id.internalSDCardUsedTv).length() > 0);
        assertTrue(text(cleaner, R.id.internalSDCardFreeTv).startsWith(cleaner.getString(R.string.free)));

        cleaner.findViewById(R.id.findEmptyFileBtn).performClick();
        Activity zeroFinder = next(cleaner);
        assertEquals(FindZeroByteFileActivity.class, zeroFinder.getClass());
        // The zero-byte finder opens a search mode dialog first; the empty-folder finder below
        // needs none.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1); // DEEP
        deleteAllListed(zeroFinder, 1);
        assertFalse(zero.exists());

        cleaner.findViewById(R.id.findEmptyFolderBtn).performClick();
        Activity folderFinder = next(cleaner);
        assertEquals(FindEmptyFolderActivity.class, folderFinder.getClass());
        deleteAllListed(folderFinder, 1);
        assertFalse(empty.exists());
        assertTrue(new File(primary, "notes/kept.txt").exists());
    }

    private static <T extends Activity> T start(Class<T> screen) {
        // An explicit intent naming the screen, as the start page uses.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Every finder must be handed the shadowed external storage path as its root.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), intent.getStringExtra("extra_find_root_directory"));
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The started finder's class comes from the intent's component name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for count rows, selects all through the select popup, deletes and confirms. */
    private static void deleteAllListed(Activity finder, int count) throws Exception {
        ListView list = finder.findViewById(R.id.listView);
        // The adapter stays null until the search fills it, so that is checked first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        finder.findViewById(R.id.selectListBtn).performClick();
        ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popupItems);
        // The first popup row selects all rows.
        items.getChildAt(0).performClick();
        finder.findViewById(R.id.deleteListBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the second confirmation dialog is shown before its button is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    /** Picks a row of the screen's latest list popup. */
    private static void popupListItem(int position) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Depth-first lookup of the popup's ListView, then a tap on the given row.
        shadowOf(findList(content)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    private static String names(SDCardStatusActivity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : activity.getFileItems()) {
            // AppPaths.dataDir can show up among the rows as the app runs, so it is left out to
            // keep comparisons fixed.
            if (!item.file.getAbsolutePath().equals(AppPaths.dataDir)) { // the app's own folder, made as it runs
                names.add(item.name);
            }
        }
        return names.toString();
    }

    /**
     * Counts files recursively; folders add only the files inside them.
     */
    private static int count(File dir) {
        int n = 0;
        for (File f : dir.listFiles()) {
            n += f.isDirectory() ? count(f) : 1;
        }
        return n;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
