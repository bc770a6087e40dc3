package helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.test.flashtest.util.LogUtil;

/**
 * The file path of a picture of the device's gallery (MediaStore) from its id.
 */
public class MediaPathHelper {

    /** The picture's path, or "" when the gallery has no such picture. */
    public static String getImagePath(Context context, String mediaStoreImageId) {
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreImageId);
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return "";
    }
}
