/*
 * Drives the viewer activity for local HTML files under Robolectric with native graphics, covering
 * the address bar, refresh, phone links, capture to PNG and link downloads. A custom WebView
 * shadow lets the view take the size layout gives it, so capture has pixels to draw. waitFor is
 * the common way to wait: it advances the main looper in 50 ms steps with short real sleeps until
 * a condition holds or 60 s of real time pass, then fails with the latest toast text. Every test
 * first calls open, which writes a one-link page to a temp file and waits until the WebView has
 * been asked to load that file's URL.
 */
package org.test.flashtest.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LocalWebViewActivityTest.LaidOutWebView.class)
public class LocalWebViewActivityTest {

    /**
     * A device's WebView takes the frame its parent lays out (its engine sets it); Robolectric's
     * has no engine and stays 0x0, so here View's own setFrame does it.
     */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, injected by Robolectric.
         */
        @RealObject
        WebView real;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // @Direct makes the reflector call View's own setFrame, skipping the shadow, so the
            // bounds are stored and the call does not come back into this method.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    /**
     * Reflector interface onto View; only setFrame is needed.
     */
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the main looper, its clock included, until the condition holds (60 s cap). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 60 s cap is wall-clock time, not looper time, so work on other threads still gets
        // real time to finish.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checked once more after the loop so a timeout fails with the latest toast text in the
        // message.
        assertTrue("timed out " + ShadowToast.getTextOfLatestToast(), condition.call());
    }

    /** Opens an HTML file the way another app does: a VIEW intent on the file. */
    private LocalWebViewActivity open(String name) throws Exception {
        File page = tmp.newFile(name);
        // A small page with one link to a.zip, written before the intent is built so the activity
        // finds the file.
        Files.write(page.toPath(), "<html><body><a href=\"a.zip\">a</a></body></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(page), "text/html");
        LocalWebViewActivity activity = Robolectric.buildActivity(LocalWebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        waitFor(() -> ("file://" + page.getAbsolutePath()).equals(shadowOf(webView).getLastLoadedUrl()));
        return activity;
    }

    @Test
    public void viewsTheFileSearchesTypedWordsAndHandsPhoneLinksOn() throws Exception {
        LocalWebViewActivity activity = open("page.html");
        WebView webView = activity.findViewById(R.id.webView);

        // Tapping the address bar brings up the edit field that the GO action reads.
        activity.findViewById(R.id.addressBar).performClick();
        EditText address = activity.findViewById(R.id.addressEdit);
        address.setText("zip files");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Text with a space is treated as a search, not an address, and its query is
        // percent-encoded: "zip files" becomes "?q=zip%20files".
        waitFor(() -> shadowOf(webView).getLastLoadedUrl().endsWith("?q=zip%20files"));

        activity.findViewById(R.id.addressBar).performClick();
        address.setText("example.org/docs");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(() -> "http://example.org/docs".equals(shadowOf(webView).getLastLoadedUrl()));

        activity.findViewById(R.id.browser_refresh).performClick();
        // The refresh button reloads the current page once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // True means the WebView does not load the tel: link itself; the activity starts a dial
        // intent for it instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void captureWritesThePageToAPngThatCanBeSent() throws Exception {
        LocalWebViewActivity activity = open("capture.html");
        // Capture opens a list of choices; item 0 saves the page image, and the toast that follows
        // holds the saved file's path.
        shadowOf(activity).clickMenuItem(R.id.menu_capture);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        File png = new File(ShadowToast.getTextOfLatestToast());
        byte[] bytes = Files.readAllBytes(png.toPath());
        assertTrue(bytes.length > 8);
        // The first four bytes match the start of the PNG signature, so real encoded image data
        // was written.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));

        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // After capture a further options dialog is shown; item 1 shares the PNG through a chooser
        // wrapping an ACTION_SEND intent.
        shadowOf(options).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void aDownloadIsQueuedIntoTheDownloadFolder() throws Exception {
        LocalWebViewActivity activity = open("links.html");
        WebView webView = activity.findViewById(R.id.webView);
        // Calls the activity's download listener as the WebView would for a link, with a content
        // length of 10.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost/files/report.zip",
                "agent", "attachment; filename=report.zip", "application/zip", 10);

        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        // The file name comes from the attachment content disposition, "report.zip", and the
        // target is the public Downloads folder.
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.zip");
        assertEquals(Uri.parse("http://localhost/files/report.zip"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast ends with the target path, telling the user where the file will go.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(target.getAbsolutePath()));
    }
}
