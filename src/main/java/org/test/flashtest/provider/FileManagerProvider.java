/*
 * Serves this app's files, read only, to the web pages it hands them to:
 * CONTENT_URI_PREFIX followed by a file's absolute path names that file. Not exported: only this
 * app, its WebViews included, reads through it.
 */
package org.test.flashtest.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.MIMETypeMap;

public class FileManagerProvider extends ContentProvider {
    public static final String AUTHORITY = "org.dalvero.zipperplus7.filemanager";
    public static final String CONTENT_URI_PREFIX = "content://" + AUTHORITY;

    @Override
    public boolean onCreate() {
        // There is nothing to set up; returning true reports that the provider loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI path is opened as a file, always read only whatever mode is asked; a missing
        // file raises FileNotFoundException to the reader.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the file's extension; an empty lookup result falls back to the
        // generic binary type.
        String type = MIMETypeMap.getMimeType(FileUtil.getExtension(new File(uri.getPath())));
        return type.isEmpty() ? "application/octet-stream" : type;
    }

    /**
     * The file's name and size, as file pickers ask them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(uri.getPath());
        // Without a projection both openable columns come back; with one, each asked column keeps
        // its position, and a column other than name or size stays null in the single row.
        String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
