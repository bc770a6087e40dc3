/*
 * Tests the comic viewer activity on a cbz zip and on a folder of pictures, covering page order,
 * page navigation, zoom and auto-move settings, and the reading history. comicZip writes its
 * entries out of order with a text entry among them; the viewer keeps the three PNG pages and
 * orders them p1, p2, p10, so page numbers are compared as numbers and not as text. open passes
 * the path in the imagepath extra and runs the activity through setup. Settings dialogs store
 * preferences under keys held by the activity, read back through PrefUtil, and idleUntil waits for
 * work that completes after the click returns.
 */
package org.test.flashtest.viewer.comic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import db.HistoryDao;
import prefs.PrefUtil;

/**
 * NATIVE graphics so that Bitmap compression and decoding handle real pixel data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComicViewerTest {

    /**
     * Holds the cbz file and picture folders; removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] png(int width, int height) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A blank bitmap compressed to real PNG bytes, e.g. 40x60 for zip pages and 30x30 for
        // folder pictures, which the viewer can decode.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A cbz of pages written out of order, with a text file that is no page. */
    private File comicZip() throws IOException {
        File zip = tmp.newFile("story.cbz");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"p10.png", "readme.txt", "p2.png", "p1.png"}) {
                out.putNextEntry(new ZipEntry(name));
                // Only .png names get image bytes; readme.txt gets text, so it is an entry that
                // must not count as a page.
                out.write(name.endsWith(".png") ? png(40, 60) : "no page".getBytes());
                out.closeEntry();
            }
        }
        return zip;
    }

    private ComicViewerFastActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicViewerFastActivity.class);
        intent.putExtra("imagepath", path);
        return Robolectric.buildActivity(ComicViewerFastActivity.class, intent).setup().get();
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of a 10 ms sleep and a looper drain, about 2 s; it returns quietly on
        // timeout and leaves the caller's assert to fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensAComicZipAndPagesThroughIt() throws Exception {
        File zip = comicZip();
        ComicViewerFastActivity activity = open(zip.getAbsolutePath());

        // Three pages, because the text entry is left out.
        assertEquals(3, activity.pageSource.pageCount());
        assertEquals("p1.png", activity.currentPage.name);
        // The first page's image is already set on the view when setup returns.
        assertNotNull(activity.touchImage.getDrawable());

        // the next button of the page controls
        activity.findViewById(R.id.nextPageBtn).performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals("p2.png", activity.currentPage.name);
        // The counter is one-based: current page over total pages.
        assertEquals("2 / 3", ((TextView) activity.findViewById(R.id.pageNumTv)).getText().toString());

        // go to page 3 by number; a page past the end cannot be typed
        shadowOf(activity).clickMenuItem(R.id.menu_comic_move_page);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.inputNumEd);
        // The input rejects numbers above the page count, so typing 9 with 3 pages leaves the
        // field empty.
        number.setText("9");
        assertEquals("", number.getText().toString());
        number.setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Page 3 by number is pager index 2, which is the p10.png entry.
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals("p10.png", activity.currentPage.name);

        // the opened file is in the reading history
        assertEquals(zip.getAbsolutePath(), new HistoryDao(activity).getAllItems().get(0).path);
    }

    @Test
    public void aPictureOpensItsFolderAtThatPicture() throws Exception {
        File folder = tmp.newFolder("chapter");
        for (String name : new String[]{"a.png", "b.png", "c.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                out.write(png(30, 30));
            }
        }
        // Opening one picture loads every picture of its folder and starts at that one: b.png is
        // index 1 of a, b, c.
        ComicViewerFastActivity activity = open(new File(folder, "b.png").getAbsolutePath());

        assertEquals(3, activity.pageSource.pageCount());
        assertEquals(1, activity.viewPager.getCurrentItem());
        // currentDirPath is the picture's parent folder.
        assertEquals(folder.getAbsolutePath(), activity.currentDirPath);
    }

    @Test
    public void settingsAreSavedAndAutoMoveTurnsPages() throws Exception {
        ComicViewerFastActivity activity = open(comicZip().getAbsolutePath());

        // zoom mode: the second row is "fit the width" (mode 2)
        shadowOf(activity).clickMenuItem(R.id.menu_comic_zoom);
        AlertDialog zoom = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Zoom list row 1 maps to mode 2; the mode is saved as a preference and applied to the
        // image view at once.
        shadowOf(zoom).clickOnItem(1);
        assertEquals(2, PrefUtil.getInt(activity, activity.zoomModePrefKey, -1));
        assertEquals(2, activity.touchImage.getImageZoomOpt());

        // auto page move every 2 seconds
        shadowOf(activity).clickMenuItem(R.id.menu_comic_auto_move);
        AlertDialog auto = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Checking the box turns auto-move on, and the seconds field sets the interval.
        auto.<CheckBox>findViewById(R.id.autoMoveChk).performClick();
        auto.<EditText>findViewById(R.id.inputSecondsEd).setText("2");
        auto.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefUtil.getBoolean(activity, activity.autoMovePrefKey, false));
        assertEquals(2, PrefUtil.getInt(activity, activity.autoMoveSecondsPrefKey, 0));
        // Each 2 s of looper time turns one page: index 1 after the first interval, index 2 after
        // the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, activity.viewPager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    @Test
    public void clearsTheReadingHistory() throws Exception {
        ComicViewerFastActivity activity = open(comicZip().getAbsolutePath());
        HistoryDao dao = new HistoryDao(activity);
        // Opening the comic added exactly one history row.
        assertEquals(1, dao.getAllItems().size());

        shadowOf(activity).clickMenuItem(R.id.menu_comic_clear_history);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear can finish after the click returns, so the test polls the database until it is
        // empty before asserting.
        idleUntil(() -> dao.getAllItems().isEmpty());
        assertTrue(dao.getAllItems().isEmpty());
    }
}
