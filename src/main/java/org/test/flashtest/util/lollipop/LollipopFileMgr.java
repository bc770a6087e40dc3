/*
 * Writing on a second external SD card, where File cannot write since Android 5: through the
 * storage-access (SAF) tree the user granted for the card.
 */
package org.test.flashtest.util.lollipop;

import android.content.Context;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.test.flashtest.util.otg.OTGFileUtils;

public class LollipopFileMgr {

    /**
     * True for a path on a storage volume other than the internal (emulated) storage.
     */
    public static boolean isSecondExternalSDFolder(Context context, String path) {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path != null && path.startsWith("/storage/") && !path.startsWith(primary)
                && !path.startsWith("/storage/emulated") && !path.startsWith("/storage/self");
    }

    public static OutputStream getOutputStreamForFileCopy(Context context, File dir, String name) throws IOException {
        return getOutputStreamForFileCopy(context, dir, name, false);
    }

    /**
     * Opens name in dir through the granted tree, creating the file when it is absent.
     */
    public static OutputStream getOutputStreamForFileCopy(Context context, File dir, String name, boolean append) throws IOException {
        DocumentFile folder = OTGFileUtils.getDocumentFolder(context, dir);
        if (folder == null) {
            throw new IOException("No access granted to " + dir);
        }
        DocumentFile file = folder.findFile(name);
        if (file == null) {
            file = folder.createFile("application/octet-stream", name);
        }
        OutputStream os = file == null ? null : context.getContentResolver().openOutputStream(file.getUri(), append ? "wa" : "w");
        if (os == null) {
            throw new IOException("Cannot write " + name);
        }
        return os;
    }

    public static boolean mkdir(Context context, File dir) {
        DocumentFile parent = OTGFileUtils.getDocumentFolder(context, dir.getParentFile());
        return parent != null && parent.createDirectory(dir.getName()) != null;
    }

    /**
     * Asks the user to pick the card's folder in the system picker; the grant is kept for later
     * writes. Without a screen at hand nothing is asked.
     */
    public static void startLollipopFileAct(Context context, File file) {
        if (context instanceof FragmentActivity) {
            final FragmentActivity activity = (FragmentActivity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getSupportFragmentManager().beginTransaction()
                            .add(new OTGFileUtils.OtgTreeRequestFragment(), "sd_tree_request").commitAllowingStateLoss();
                }
            });
        }
    }
}
