/*
 * Image file helpers: the rotation an image's EXIF data asks for, the byte size behind a content
 * Uri, and writing a bitmap to a file.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) from the image's EXIF orientation, or -1
     * when it cannot be read.
     */
    public static int getImageValidAngle(Context context, String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    public static int getImageValidAngle(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    public static int getImageValidAngle(FileDescriptor fd) {
        try {
            return new ExifInterface(fd).getRotationDegrees();
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    /**
     * The size in bytes of the content behind the Uri, or -1 when it is unknown.
     */
    public static long getImageFileSize(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath()).length();
        }
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return pfd == null ? -1 : pfd.getStatSize();
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    /**
     * Writes the bitmap to the file as PNG, or as JPEG when jpeg is set; recycles it afterwards
     * when recycle is set. Returns whether the file was written.
     */
    public static boolean makeImageFile(Context context, File file, Bitmap bitmap, boolean jpeg, boolean recycle) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        } finally {
            if (recycle) {
                bitmap.recycle();
            }
        }
    }
}
