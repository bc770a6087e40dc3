package pelmelix.dialog;

import android.content.Context;

import callback.ResultCallback;

import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;

import java.io.File;

import storage.AppPaths;

/**
 * Moves files into the PIN-protected hidden zone (HIDDEN_DIR) behind a progress dialog, recording
 * where each came from; the callback gets true when every file was moved.
 */
public class MoveToHiddenZoneProgressDialog2 {
    public static final File HIDDEN_DIR = new File(AppPaths.dataDir, ".hiddenzone");

    public static void start(Context context, String title, File[] files, ResultCallback callback) {
        MoveTrashCanProgressDialog2.moveInto(context, title, files, HIDDEN_DIR, callback);
    }
}
