package trashcan.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import callback.ResultCallback;
import pelmelix.movemodule.HiddenzoneService;

/**
 * The recycle bin screen as the start page opens it, over items that the browser's trash job
 * moved there: the list, restoring (with a taken old path), opening and deleting for good.
 */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final File TRASH = MoveTrashCanProgressDialog2.TRASH_DIR;
    Application app;
    File a, b, folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CmdProgressDialog2.delete(TRASH);
        a = write(new File(tmp.getRoot(), "a.txt"), "alpha");
        b = write(new File(tmp.getRoot(), "b.bin"), "\u0000\u00ffbeta");
        folder = new File(tmp.getRoot(), "folder");
        write(new File(folder, "in/c.txt"), "gamma");
        a.setLastModified(3000000L);
        b.setLastModified(2000000L);
        folder.setLastModified(1000000L);
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    void trashAll() throws Exception {
        AtomicReference<Object> done = new AtomicReference<>();
        MoveTrashCanProgressDialog2.show(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "trash",
                new File[]{a, b, folder}, new ResultCallback() {
                    @Override
                    public void run(Object result) {
                        done.set(result);
                    }
                });
        waitFor(() -> done.get() != null);
        assertEquals(Boolean.TRUE, done.get());
    }

    RecycleBinActivity open() {
        return Robolectric.buildActivity(RecycleBinActivity.class, new Intent(app, RecycleBinActivity.class)).setup().get();
    }

    static ListView list(RecycleBinActivity screen) {
        return screen.findViewById(R.id.recycleBinList);
    }

    static View row(RecycleBinActivity screen, int position) {
        ListView list = list(screen);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the service that the restore dialog started, as Android would. */
    void runStartedService() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(HiddenzoneService.class, intent).create().startCommand(0, 1);
    }

    static Properties index() throws Exception {
        Properties index = new Properties();
        try (FileInputStream in = new FileInputStream(new File(TRASH, ".index"))) {
            index.load(in);
        }
        return index;
    }

    @Test
    public void listsTheTrashedItemsNewestFirstOrShowsItIsEmpty() throws Exception {
        RecycleBinActivity empty = open();
        assertEquals(0, list(empty).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.recycleBinEmptyTv).getVisibility());

        trashAll();
        RecycleBinActivity screen = open();
        assertEquals(3, list(screen).getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.recycleBinEmptyTv).getVisibility());
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = text(row(screen, i), R.id.fileNameTv);
        }
        assertArrayEquals(new String[]{"a.txt", "b.bin", "folder"}, names);
        assertEquals(b.getAbsolutePath(), text(row(screen, 1), R.id.filePathTv));
        assertEquals("6 B", text(row(screen, 1), R.id.fileSizeTv));
        assertEquals("5 B", text(row(screen, 2), R.id.fileSizeTv));
    }

    @Test
    public void restoringTheCheckedItemPutsItBackByteForByte() throws Exception {
        byte[] bytes = Files.readAllBytes(b.toPath());
        trashAll();
        assertFalse(b.exists());
        RecycleBinActivity screen = open();
        row(screen, 1).findViewById(R.id.recycleItemCb).performClick();
        screen.findViewById(R.id.recycleBinRestoreBtn).performClick();
        runStartedService();

        waitFor(() -> list(screen).getAdapter().getCount() == 2);
        assertArrayEquals(bytes, Files.readAllBytes(b.toPath()));
        assertFalse(new File(TRASH, "b.bin").exists());
        assertNull(index().getProperty("b.bin"));
        assertEquals(a.getAbsolutePath(), index().getProperty("a.txt"));
    }

    @Test
    public void restoringOntoATakenPathKeepsTheOtherFileWhenAskedTo() throws Exception {
        trashAll();
        write(a, "someone else's");
        RecycleBinActivity screen = open();
        list(screen).performItemClick(row(screen, 0), 0, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("a.txt", ((TextView) details.findViewById(R.id.fileNameTv)).getText().toString());
        details.findViewById(R.id.restoreBtn).performClick();
        runStartedService();

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("someone else's", new String(Files.readAllBytes(a.toPath()), "ISO-8859-1"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(TRASH, "a.txt").toPath()), "ISO-8859-1"));
        assertEquals(3, list(screen).getAdapter().getCount());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void opensATrashedFileAndDeletesItemsForGood() throws Exception {
        trashAll();
        RecycleBinActivity screen = open();
        list(screen).performItemClick(row(screen, 1), 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.openBtn).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("b.bin"));

        list(screen).performItemClick(row(screen, 2), 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertFalse(new File(TRASH, "folder").exists());
        assertEquals(2, list(screen).getAdapter().getCount());
        assertNull(index().getProperty("folder"));

        screen.findViewById(R.id.recycleBinDeleteBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(0, list(screen).getAdapter().getCount());
        assertFalse(new File(TRASH, "a.txt").exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recycleBinEmptyTv).getVisibility());
    }
}
