/*
 * Drives ImagePreViewActivity's resize flow for three ways images arrive: the static pendingPaths
 * list, a single imagepath extra, and the built-in file picker. Each test writes solid PNGs of
 * known size, picks settings through the dialog helpers and presses OK. The output files appear
 * beside their sources, named by base name and result size. assertImageSize waits for the first
 * toast as the sign that resizing ended, so every file checked after that must already be written
 * by then.
 */
package org.test.flashtest.resizeimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.convertimgformat.ConvertImgFormatActivityTest;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImagePreViewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The file browser's path: several images through pendingPaths, preset 320 x 240, crop fit. */
    @Test
    public void resizesImagesWithPresetSizeAndCropFit() throws Exception {
        File a = writeImage("a.png", 400, 200);
        File b = writeImage("b.png", 200, 400);
        // pendingPaths is static and outlives a single activity, so it is cleared first to keep
        // earlier paths from adding rows.
        ImagePreViewActivity.pendingPaths.clear();
        ImagePreViewActivity.pendingPaths.addAll(Arrays.asList(a.getPath(), b.getPath()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreViewActivity.class);
        // hasImagePash makes the screen read pendingPaths, so the list gets one row per path.
        intent.putExtra("hasImagePash", true);
        ImagePreViewActivity activity = Robolectric.buildActivity(ImagePreViewActivity.class, intent).setup().get();
        assertEquals(2, ((ListView) activity.findViewById(R.id.imageLv)).getAdapter().getCount());

        activity.findViewById(R.id.resizeBtn).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        choose(settings, 0, 1);   // image size: 320 x 240
        choose(settings, 1, 2);   // fit mode: fill the size (crop)
        // OK resizes every listed image to exactly 320 x 240 whatever its orientation, since the
        // crop fill covers the box and cuts off the rest.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only this call waits for the toast; the next returns at once, so b's file must already
        // exist when the toast shows.
        assertImageSize(new File(tmp.getRoot(), "a_320x240.png"), 320, 240);
        assertImageSize(new File(tmp.getRoot(), "b_320x240.png"), 320, 240);
    }

    /** A list pane's path: one image through "imagepath", custom 100 x 100 kept in proportion. */
    @Test
    public void customSizeKeepingAspectFitsInsideTheBox() throws Exception {
        File c = writeImage("c.png", 400, 200);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreViewActivity.class);
        intent.putExtra("imagepath", c.getPath());
        ImagePreViewActivity activity = Robolectric.buildActivity(ImagePreViewActivity.class, intent).setup().get();

        activity.findViewById(R.id.resizeBtn).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        choose(settings, 0, 5);   // image size: custom
        choose(settings, 1, 1);   // fit mode: within the size, aspect kept
        // With custom size chosen, row 3 of the settings list opens the width and height dialog.
        settings.getListView().performItemClick(null, 3, 3);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) custom.findViewById(R.id.et_width_input)).setText("100");
        ((EditText) custom.findViewById(R.id.et_height_input)).setText("100");
        // The custom dialog is confirmed before the settings dialog, whose OK then runs the
        // resize.
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 400 x 200 fitted into 100 x 100: the factor is min(100/400, 100/200) = 0.25, giving 100
        // x 50, which also names the file.
        assertImageSize(new File(tmp.getRoot(), "c_100x50.png"), 100, 50);
    }

    /**
     * The start page's tool 15 gives no picture: Resize opens the file picker, which opens again after
     * each picture until it is cancelled; cancelled at once, nothing is chosen or written.
     */
    @Test
    public void picturesChosenInThePickerAreResized() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        writeImage(pictures, "a.png", 400, 200);
        writeImage(pictures, "b.png", 200, 400);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreViewActivity.class);
        // No path extra, so the list starts empty and Resize opens the picker instead of the
        // settings.
        ImagePreViewActivity activity = Robolectric.buildActivity(ImagePreViewActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.imageLv);

        activity.findViewById(R.id.resizeBtn).performClick();
        // Cancelling the first picker ends the flow: no settings dialog, no rows, and the Pictures
        // folder keeps only its two sources.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(2, pictures.list().length);   // nothing written

        activity.findViewById(R.id.resizeBtn).performClick();
        // The picker starts one level above Pictures; each tapped picture adds a row and the
        // picker reopens in the same folder, so the next tap lands in the new dialog.
        tapRow("Pictures");
        tapRow("a.png");
        tapRow("b.png");
        // Cancel closes the last reopened picker and leaves the two chosen rows.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        assertEquals(2, list.getAdapter().getCount());

        activity.findViewById(R.id.resizeBtn).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        choose(settings, 0, 1);   // image size: 320 x 240, fit within it
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 400 x 200 into 320 x 240 scales by min(0.8, 1.2) = 0.8 to 320 x 160; 200 x 400 scales by
        // min(1.6, 0.6) = 0.6 to 120 x 240.
        assertImageSize(new File(pictures, "a_320x160.png"), 320, 160);
        assertImageSize(new File(pictures, "b_120x240.png"), 120, 240);
    }

    private static void tapRow(String name) {
        // Reuses the other test's helper to tap the row with this name in the latest picker
        // dialog.
        ConvertImgFormatActivityTest.tapRow((CmdBrowserDialog) ShadowDialog.getLatestDialog(), name);
    }

    /**
     * Taps the given row of the settings list, picks the given choice in the dialog that opens,
     * then idles so the pick updates the settings.
     */
    private static void choose(AlertDialog settings, int row, int choice) {
        settings.getListView().performItemClick(null, row, row);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File writeImage(String name, int width, int height) throws Exception {
        return writeImage(tmp.getRoot(), name, width, height);
    }

    /**
     * Writes a solid-color PNG of the given size, creating the folder if needed, so the checks
     * start from known dimensions.
     */
    private static File writeImage(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertImageSize(File file, int width, int height) throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds, for any toast, taken as the end of
        // the resize; once a toast exists, later calls do not wait.
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {   // the resize is done
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(file.getName(), file.isFile());
        // ImageIO reads the PNG on the JVM, so the check sees the size actually written rather
        // than what the screen reports.
        BufferedImage image = ImageIO.read(file);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }
}
