package org.test.flashtest.util;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

import callback.PairCallback;
import storage.AppPaths;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;

/**
 * Removes the app's cached files (its cache folders and its temporary work folder) in the
 * background, then reports whether that went well and a text for the user.
 */
public class ClearCachedUtil {

    /** callback runs on the background thread: (success, message) */
    public static void clearAllCache(final PairCallback<Boolean, String> callback) {
        final Context context = ImageViewerApp.appContext;
        ImageViewerApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                long[] freed = {0};
                boolean ok = true;
                for (File dir : new File[]{context.getCacheDir(), context.getExternalCacheDir(), new File(AppPaths.tempDir)}) {
                    if (dir != null && dir.isDirectory()) {
                        ok &= deleteChildren(dir, freed);
                    }
                }
                callback.onResult(ok, context.getString(ok ? R.string.clear_cache_done : R.string.clear_cache_failed,
                        Formatter.formatFileSize(context, freed[0])));
            }
        });
    }

    private static boolean deleteChildren(File dir, long[] freed) {
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children == null) {
            return true;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                ok &= deleteChildren(child, freed);
            }
            long size = child.isFile() ? child.length() : 0;
            if (child.delete()) {
                freed[0] += size;
            } else {
                ok = false;
            }
        }
        return ok;
    }
}
