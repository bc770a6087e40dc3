/*
 * Builds a path list on a worker thread while a progress dialog shows, then hands the whole list
 * to the media scanner in one call. scan counts the scanner's callbacks so that ProgressJob.finish
 * runs once, after the last path.
 */
package mediascan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;

import callback.ResultCallback;

import org.test.flashtest.browser.dialog.ProgressJob;
import org.test.flashtest.util.ProgressDialogX;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands the files of a folder (and of its sub-folders when includeSub) to the system media
 * scanner behind a spinner; hidden files and folders holding ".nomedia" are left out. The callback
 * gets the number of files scanned.
 */
public class MediaScanner {
    public static void scan(final Activity activity, String title, final File folder, final boolean includeSub, final ResultCallback callback) {
        final ProgressDialog dialog = ProgressDialogX.show(activity, title, folder.getAbsolutePath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> paths = new ArrayList<>();
                collect(folder, includeSub, paths);
                // With no paths the countdown below starts at zero and no decrement could ever
                // reach it, so finish here with a count of 0.
                if (paths.isEmpty()) {
                    ProgressJob.finish(dialog, callback, 0);
                    return;
                }
                // Each onScanCompleted decrements this counter. With 3 paths, the third callback
                // takes it from 1 to 0, and only that one calls finish.
                final AtomicInteger left = new AtomicInteger(paths.size());
                MediaScannerConnection.scanFile(activity.getApplicationContext(), paths.toArray(new String[0]), null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                if (left.decrementAndGet() == 0) {
                                    ProgressJob.finish(dialog, callback, paths.size());
                                }
                            }
                        });
            }
        }, "MediaScanner").start();
    }

    static void collect(File folder, boolean includeSub, ArrayList<String> out) {
        File[] children = folder.listFiles();
        // A folder that can't be listed, or that holds .nomedia, is skipped along with everything
        // under it, because recursion goes through this same check.
        if (children == null || new File(folder, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isFile()) {
                out.add(child.getAbsolutePath());
            } else if (includeSub && child.isDirectory()) {
                // Passes true so that every deeper level keeps recursing.
                collect(child, true, out);
            }
        }
    }
}
