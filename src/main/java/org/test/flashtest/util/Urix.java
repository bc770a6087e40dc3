/*
 * Uris for handing files to other apps. From Android 7 on a file:// Uri may not leave the app, so
 * the file is given as content://org.dalvero.zipperplus7.fileprovider/<its absolute path>, served
 * by the FileProvider in the manifest (res/xml/urix_paths.xml maps each top folder to itself), and
 * the intent, when given, gets read and write grants. Either way getPath() is the file's path.
 */
package org.test.flashtest.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

public class Urix {
    private static final String AUTHORITY = "org.dalvero.zipperplus7.fileprovider";

    public static boolean mustUseUrix() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static Uri fromFile(File file, Intent intent) {
        if (!mustUseUrix()) {
            return Uri.fromFile(file);
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }
}
