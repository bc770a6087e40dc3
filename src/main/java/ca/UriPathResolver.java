/*
 * getPath tries the Uri by its scheme and authority in turn: a file path comes straight from the
 * Uri, a document Uri is split according to its provider, and any other content Uri is asked for
 * its data column. getDataColumn does the one query that all provider cases share, and it closes
 * its cursor on every path. An exception in either step is logged and turns into null instead of
 * reaching the caller.
 */
package ca;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.test.flashtest.util.LogUtil;

/**
 * Finds the file path behind a Uri: a file Uri, a document of the storage, downloads or media
 * providers, or a content Uri whose provider tells its data column. Null when there is no path.
 */
public class UriPathResolver {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // the app's own file provider (Urix, Util) names a file by its absolute path
        if ("file".equalsIgnoreCase(uri.getScheme()) || (context.getPackageName() + ".fileprovider").equals(uri.getAuthority())) {
            return uri.getPath();
        }
        // Only content Uris can be looked up past this point; other schemes, such as http, give
        // null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // "primary:DCIM/a.jpg" or "1234-5678:DCIM/a.jpg"
                    String[] split = docId.split(":", 2);
                    // An id with no colon is taken whole as the volume and the relative part is
                    // empty, so the result names the volume's root.
                    String rest = split.length > 1 ? split[1] : "";
                    if ("primary".equalsIgnoreCase(split[0])) {
                        return Environment.getExternalStorageDirectory() + "/" + rest;
                    }
                    // Any volume other than primary is placed under /storage by its id, e.g.
                    // 1234-5678:DCIM/a.jpg gives /storage/1234-5678/DCIM/a.jpg.
                    return "/storage/" + split[0] + "/" + rest;
                } else if ("com.android.providers.downloads.documents".equals(authority)) {
                    // An id with the raw: prefix already carries the path after those four
                    // characters.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    try {
                        // Any other id must be a numeric row of the public downloads table; a
                        // non-numeric id gives null.
                        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        return getDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else if ("com.android.providers.media.documents".equals(authority)) {
                    String[] split = docId.split(":", 2);
                    Uri contentUri = null;
                    // The part before the colon picks the media table, e.g. image:42 queries
                    // Images for _id 42; an unknown kind or an id without a colon gives null.
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri == null || split.length < 2) {
                        return null;
                    }
                    return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
                }
                // A document from any other provider has no path that can be found here.
                return null;
            }
            // A content Uri that is not a document is queried directly, with no selection.
            return getDataColumn(context, uri, null, null);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
            // Only the first row is read; an empty result or a missing data column leaves null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
