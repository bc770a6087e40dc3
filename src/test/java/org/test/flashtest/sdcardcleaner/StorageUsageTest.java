package org.test.flashtest.sdcardcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.test.flashtest.sdcardcleaner.CleanerFindersTest.file;
import static org.test.flashtest.sdcardcleaner.CleanerFindersTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.test.flashtest.sdcardstatus.ui.SDCardStatusActivity;

import java.io.File;
import java.util.ArrayList;

import model.FileItem;

/**
 * The cleaner's home (storage cards) and the storage usage browser, started as their callers
 * start them, on folders made in a temporary folder. Kept in src/test/pending until
 * SDCardStatusActivity.kt compiles (it waits for QuickAction and the listener form of
 * CmdProgressDialog2 from the browser area, and PathNavigationView from the file-list area);
 * SDCardOptimizerAct starts it and waits with it. Both tests passed with stand-ins for those three.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUsageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The primary storage card shows its use, and a finder gets the selected storage as its root. */
    @Test
    public void homeShowsPrimaryStorageAndHandsItsRootToFinders() throws Exception {
        SDCardOptimizerAct activity = Robolectric.buildActivity(SDCardOptimizerAct.class).setup().get();
        TextView used = activity.findViewById(R.id.internalSDCardUsedTv);
        waitFor(() -> used.getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.internalSDCardFreeTv)).getText().toString().startsWith(activity.getString(R.string.free)));

        activity.findViewById(R.id.findLargeBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindLargeFileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), next.getStringExtra("extra_find_root_directory"));
    }

    /** Folders are listed by size with the bytes found under them; a folder opens and back returns; a selected folder is deleted and the volume scanned again. */
    @Test
    public void foldersBySizeDrillDownAndDelete() throws Exception {
        File root = tmp.getRoot();
        file(root, "big/a.bin", 300_000);
        file(root, "big/b.bin", 200_000);
        File small = new File(root, "small");
        file(root, "small/c.bin", 10_000);
        file(root, "top.txt", 5_000);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent().putExtra("extra_start_mountpath", root.getAbsolutePath())
                .putExtra("extra_start_is_external_storage", false);
        SDCardStatusActivity activity = Robolectric.buildActivity(SDCardStatusActivity.class, intent).setup().get();
        AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(mode.getListView()).performItemClick(1); // DEEP
        waitFor(() -> activity.isReady().get() && activity.getFileItems().size() == 4);

        ArrayList<FileItem> rows = activity.getFileItems();
        assertEquals("..", rows.get(0).name);
        assertEquals("big", rows.get(1).name);
        assertEquals(500_000, rows.get(1).size);
        assertEquals(2, rows.get(1).count);
        assertEquals("small", rows.get(2).name);
        assertEquals("top.txt", rows.get(3).name);

        ListView list = activity.findViewById(R.id.fileListView);
        shadowOf(list).performItemClick(1);
        waitFor(() -> activity.isReady().get() && activity.getPathStack().size() == 2);
        assertEquals("a.bin", activity.getFileItems().get(1).name);
        activity.onBackPressed();
        waitFor(() -> activity.isReady().get() && activity.getPathStack().size() == 1);
        assertEquals("big", activity.getFileItems().get(1).name);

        activity.findViewById(R.id.editTv).performClick();
        shadowOf(list).performItemClick(2);
        activity.findViewById(R.id.deleteLayout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !small.exists() && activity.isReady().get() && activity.getFileItems().size() == 3);
        assertFalse(activity.getFileItems().get(2).name.equals("small"));
    }
}
