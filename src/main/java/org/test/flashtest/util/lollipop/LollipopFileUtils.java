/*
 * Android version checks, and whether a folder can be written either directly or through a
 * storage-access (SAF) tree that the user has granted for its volume.
 */
package org.test.flashtest.util.lollipop;

import android.content.Context;
import android.content.UriPermission;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public class LollipopFileUtils {

    public static boolean isAndroid7() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isAndroid10() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * True when the folder is writable with File, or a granted writable SAF tree covers it. A tree
     * id "VOLUME:dir" stands for /storage/VOLUME/dir ("primary" is the internal storage).
     */
    public static boolean isWritableNormalOrSaf(Context context, File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.canWrite()) {
            return true;
        }
        String path = dir.getAbsolutePath();
        for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
            if (!perm.isWritePermission()) {
                continue;
            }
            String treeId;
            try {
                treeId = DocumentsContract.getTreeDocumentId(perm.getUri());
            } catch (Exception e) {
                continue;
            }
            int colon = treeId.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String volume = treeId.substring(0, colon);
            String root = "primary".equals(volume) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
            String treePath = colon + 1 < treeId.length() ? root + "/" + treeId.substring(colon + 1) : root;
            if (path.equals(treePath) || path.startsWith(treePath + "/")) {
                return true;
            }
        }
        return false;
    }
}
