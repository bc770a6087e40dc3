package helper;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.test.flashtest.ImageViewerApp;

/**
 * Hands new files to the media scanner, so that the gallery and other apps see them.
 */
public class FileUris {
    private static final long SCAN_WAIT_SECONDS = 30;

    /** Has a new file scanned, without waiting. */
    public static void notifyNewFile(String path) {
        MediaScannerConnection.scanFile(ImageViewerApp.appContext, new String[]{path}, null, null);
    }

    /**
     * Has the file scanned and waits for its content Uri (the last segment is its gallery id);
     * null when the scanner gives none in time. Call it off the main thread.
     */
    public static Uri getMediaUri(File file) throws InterruptedException {
        final Uri[] result = new Uri[1];
        final CountDownLatch done = new CountDownLatch(1);
        MediaScannerConnection.scanFile(ImageViewerApp.appContext, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        result[0] = uri;
                        done.countDown();
                    }
                });
        done.await(SCAN_WAIT_SECONDS, TimeUnit.SECONDS);
        return result[0];
    }
}
