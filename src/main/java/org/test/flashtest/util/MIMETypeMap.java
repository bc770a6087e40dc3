package org.test.flashtest.util;

import android.webkit.MimeTypeMap;

/**
 * The MIME type of a file extension, "" when unknown.
 */
public class MIMETypeMap {
    public static String getMimeType(String ext) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "" : type;
    }
}
