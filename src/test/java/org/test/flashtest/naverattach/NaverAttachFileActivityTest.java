/*
 * Checks that files shared to the attach screen with ACTION_SEND_MULTIPLE are handed to the web
 * page's file chooser. The test builds the share intent from two temporary files and starts the
 * screen. It then calls the WebView's chrome client directly, as the page would, and compares each
 * returned content URI byte for byte with its file.
 */
package org.test.flashtest.naverattach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NaverAttachFileActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sharedFilesAnswerThePageFileChooserAsContentUris() throws Exception {
        File a = tmp.newFile("notes.txt");
        Files.write(a.toPath(), "first file".getBytes());
        File b = tmp.newFile("photo.jpg");
        Files.write(b.toPath(), new byte[]{1, 2, 3, 4, 5});
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(a));
        streams.add(Uri.fromFile(b));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        NaverAttachFileActivity activity = Robolectric.buildActivity(NaverAttachFileActivity.class, send).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Setup loads the mobile mail page's address into the WebView.
        assertEquals("https://m.mail.naver.com", shadowOf(webView).getLastLoadedUrl());

        // the mail page opens its file chooser (the page itself cannot be had here)
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // The callback is chosen::set, so the answer lands in the reference; the call must return
        // true to take the request.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::set, null));
        // Idling a simulated second runs the posted work that delivers the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Uri[] uris = chosen.get();
        assertEquals(2, uris.length);
        File[] files = {a, b};
        for (int i = 0; i < 2; i++) {
            // Each answer is a content URI rather than the shared file URI, and reading it through
            // the resolver must give the file's exact bytes.
            assertEquals("content", uris[i].getScheme());
            // left open: Robolectric's close of a provider's file descriptor needs java.io opened to it
            InputStream in = activity.getContentResolver().openInputStream(uris[i]);
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), in.readAllBytes());
        }
    }
}
