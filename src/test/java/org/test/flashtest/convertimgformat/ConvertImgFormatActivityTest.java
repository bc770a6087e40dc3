/*
 * Runs the image conversion screen end to end under Robolectric, with PdfDocument replaced by the
 * ShadowPdfDocument shadow. The test writes two solid PNGs to external storage, hands their paths
 * to the activity in the imageListPath extra, then works the options dialog, the folder picker,
 * the confirmation dialog and the completion dialog the way a user would. Conversion finishes
 * asynchronously, so convert and waitFor poll while idling the main looper until the completion
 * dialog replaces the progress dialog. Output is checked on disk: JPEG sizes are read back with
 * ImageIO, and the PDF's page objects are counted with a regex over its raw bytes.
 */
package org.test.flashtest.convertimgformat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;

import testhost.ShadowPdfDocument;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class ConvertImgFormatActivityTest {

    /** Two PNG pictures to JPEG at 50 % into a folder picked in the options, then both into one PDF. */
    @Test
    public void convertsCheckedPicturesToJpegAtHalfSizeAndIntoOnePdf() throws Exception {
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        File out = new File(Environment.getExternalStorageDirectory(), "converted");
        // mkdirs returns true only when it creates the folder, so this also asserts the output
        // folder did not exist before the test.
        assertTrue(out.mkdirs());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConvertImgFormatActivity.class);
        intent.putStringArrayListExtra("imageListPath", new ArrayList<>(Arrays.asList(
                writePng(pictures, "sea.png", 200, 100).getPath(), writePng(pictures, "sky.png", 120, 80).getPath())));
        ConvertImgFormatActivity activity = Robolectric.buildActivity(ConvertImgFormatActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // explanation
        // One list row per path in the extra.
        assertEquals(2, ((ListView) activity.findViewById(R.id.fileLv)).getAdapter().getCount());

        ((Spinner) activity.findViewById(R.id.imgTypeSpinner)).setSelection(3);   // JPG
        activity.findViewById(R.id.optionBtn).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().performItemClick(null, 0, 0);   // image size
        // The size choice opens a second list dialog on top of the options; index 5 of that list
        // is taken as 50 %.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);   // 50%
        options.getListView().performItemClick(null, 1, 1);   // save folder: up from DCIM/FormatChanged to "converted"
        CmdBrowserDialog browser = (CmdBrowserDialog) ShadowDialog.getLatestDialog();
        // Two steps up reach the storage root, where the converted folder made above is listed.
        tapRow(browser, "..");
        tapRow(browser, "..");
        tapRow(browser, "converted");
        browser.findViewById(R.id.okBtn).performClick();
        // The options only take effect after the options dialog's positive button, and idle lets
        // the resulting main-thread work run before converting.
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        convert(activity);
        // Half of 200×100 is 100×50 and half of 120×80 is 60×40, and each output keeps its
        // source's base name with a .jpg extension.
        assertImageSize(new File(out, "sea.jpg"), 100, 50);
        assertImageSize(new File(out, "sky.jpg"), 60, 40);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // send them
        idle();
        // The completion dialog's positive button is expected to start a chooser wrapping an
        // ACTION_SEND_MULTIPLE intent with one stream per converted file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        ((Spinner) activity.findViewById(R.id.imgTypeSpinner)).setSelection(5);   // PDF
        idle();
        convert(activity);
        // Both pictures go into a single PDF named after the first one, and waitFor holds until it
        // has content on disk.
        File pdf = new File(out, "sea.pdf");
        waitFor(() -> pdf.length() > 0);
        // ISO-8859-1 maps every byte to one char, so binary streams in the PDF cannot break
        // decoding; \b and (?!s) keep the /Pages tree node out of the count, so only individual
        // page objects are counted.
        Matcher page = Pattern.compile("/Type\\s*/Page\\b(?!s)").matcher(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (page.find()) {
            pages++;
        }
        assertEquals(2, pages);
    }

    /**
     * Starts a conversion with the current options and returns once it has finished.
     */
    private static void convert(ConvertImgFormatActivity activity) throws Exception {
        activity.findViewById(R.id.okBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog is expected to show how many files will be converted.
        assertEquals("2", ((TextView) confirm.findViewById(R.id.totalCntTv2)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // While the work runs the latest dialog is a ProgressDialog; the wait ends only when a
        // dialog that is neither the confirmation nor a progress dialog appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));   // the completion message
    }

    /** Taps the picker's row that shows name. */
    public static void tapRow(CmdBrowserDialog browser, String name) {
        ListView list = (ListView) browser.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter so its label can be read even when the
            // list has not been laid out.
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.label);
            if (label.getText().toString().equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Fails the test when no row carries that name, rather than clicking a wrong row.
        throw new AssertionError("no row " + name);
    }

    private static File writePng(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // A single colour fills the bitmap; only the width and height matter to the test.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return file;
    }

    private static void assertImageSize(File file, int width, int height) throws Exception {
        assertTrue(file.getName(), file.isFile());
        // ImageIO decodes on the JVM side, so sizes are checked independently of Android's bitmap
        // decoding.
        BufferedImage image = ImageIO.read(file);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    private static void idle() {
        // Runs every task already queued on the main looper, including callbacks posted from
        // background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 60 seconds, idling the main looper between checks so results posted from
        // background threads are delivered.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        // A last idle and check make a timeout fail with "timed out" instead of returning
        // silently.
        idle();
        assertTrue("timed out", condition.call());
    }
}
