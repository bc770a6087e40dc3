/*
 * Robolectric tests for FileWalker, the task that walks folders and hands media files to the media
 * scanner. SystemMediaScanner replaces MediaScannerConnection for the whole class: it records each
 * path passed to scanFile in a static list and answers the client's callbacks on new threads. Each
 * test builds a folder tree in a temporary folder, clears that list and starts the walker. It then
 * polls until the AsyncTask is FINISHED and compares the recorded paths with the files that should
 * have been scanned.
 */
package org.test.flashtest.mediascan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.test.flashtest.ImageViewerApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScanTest.SystemMediaScanner.class)
public class MediaScanTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stands for the system's media scanner service: connects at once and reports each scanned
     * file back, on its own thread as the service's binder thread does.
     */
    @Implements(MediaScannerConnection.class)
    public static class SystemMediaScanner {
        /**
         * Static, so it is shared by all connections and tests and is cleared before each walk. It
         * is synchronized because scanFile adds to it from whatever thread calls it while the test
         * thread reads it.
         */
        static final List<String> scanned = Collections.synchronizedList(new ArrayList<>());
        private MediaScannerConnection.MediaScannerConnectionClient client;
        /**
         * Volatile, because connect and disconnect may run on threads other than those reading
         * isConnected.
         */
        private volatile boolean connected;

        @Implementation
        protected void __constructor__(Context context, MediaScannerConnection.MediaScannerConnectionClient client) {
            this.client = client;
        }

        @Implementation
        protected void connect() {
            connected = true;
            // The connected callback runs on a new thread, not inside connect, so it can arrive
            // after connect has returned.
            new Thread(client::onMediaScannerConnected).start();
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void disconnect() {
            connected = false;
        }

        @Implementation
        protected void scanFile(String path, String mimeType) {
            scanned.add(path);
            // Completion is reported with a file: URI built from the path, also on a new thread.
            new Thread(() -> client.onScanCompleted(path, Uri.fromFile(new File(path)))).start();
        }
    }

    private static File write(File dir, String name, int size) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes size zero bytes, so a size of 0 gives an empty file.
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void scansThePicturesSoundsAndVideosOfTheFolders() throws Exception {
        File root = tmp.newFolder("DCIM");
        File photo = write(root, "photo.jpg", 10);
        File song = write(new File(root, "music"), "song.mp3", 10);
        File clip = write(new File(root, "music/clips"), "clip.mp4", 10);
        write(root, "notes.txt", 10);                        // no media
        write(root, "empty.png", 0);                         // empty
        write(root, ".hidden.jpg", 10);                      // hidden
        write(new File(root, ".cache"), "a.jpg", 10);        // hidden folder
        write(new File(root, "private"), "b.jpg", 10);
        write(new File(root, "private"), ".nomedia", 0);     // folder kept out of the gallery
        write(new File(root, "x.thumbnails"), "c.jpg", 10);  // thumbnails

        ArrayList<String> paths = new ArrayList<>();
        paths.add(root.getAbsolutePath());
        SystemMediaScanner.scanned.clear();
        FileWalker walker = new FileWalker((ImageViewerApp) RuntimeEnvironment.getApplication(), paths, true);
        walker.startTask();
        // Up to 3000 rounds of 10 ms, about 30 seconds, each running the main looper so the task's
        // main-thread steps can run and its status can reach FINISHED.
        for (int i = 0; i < 3000 && walker.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(AsyncTask.Status.FINISHED, walker.getStatus());
        // Only the photo, the song one folder down and the clip two folders down are expected. The
        // text file, the empty file, the hidden file and folder, the folder with .nomedia and the
        // thumbnails folder are skipped. TreeSets make the check ignore order and repeats.
        assertEquals(new TreeSet<>(List.of(photo.getAbsolutePath(), song.getAbsolutePath(), clip.getAbsolutePath())),
                new TreeSet<>(SystemMediaScanner.scanned));
    }

    @Test
    public void aRemovedFolderFirstInTheListLeavesTheOthersScanned() throws Exception {
        File root = tmp.newFolder("Music");
        File song = write(root, "song.mp3", 10);

        ArrayList<String> paths = new ArrayList<>();
        // A folder that doesn't exist, listed first, must not stop the walk over the next one.
        paths.add(new File(tmp.getRoot(), "removed").getAbsolutePath());
        paths.add(root.getAbsolutePath());
        SystemMediaScanner.scanned.clear();
        FileWalker walker = new FileWalker((ImageViewerApp) RuntimeEnvironment.getApplication(), paths, false);
        walker.startTask();
        for (int i = 0; i < 3000 && walker.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(AsyncTask.Status.FINISHED, walker.getStatus());
        // A List comparison, so the song must be scanned exactly once.
        assertEquals(List.of(song.getAbsolutePath()), SystemMediaScanner.scanned);
    }
}
