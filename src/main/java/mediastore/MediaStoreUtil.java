package mediastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.imageresize2.ImageInfo;

import org.test.flashtest.util.LogUtil;

/**
 * The device's media database (MediaStore) as the media scan and the image tools use it: which
 * files it lacks, which paths it holds, and a new picture entered into it.
 */
public class MediaStoreUtil {

    /** The media database's paths under dir (the folder itself, not its sub-folders when direct). */
    private static HashSet<String> pathsIn(Context context, File dir, boolean direct) {
        HashSet<String> paths = new HashSet<>();
        String prefix = dir.getAbsolutePath() + "/";
        try (Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DATA + " LIKE ?",
                new String[]{prefix + "%"}, null)) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && path.startsWith(prefix) && (!direct || path.indexOf('/', prefix.length()) < 0)) {
                    paths.add(path);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return paths;
    }

    /** Of the given file paths of dir, those the media database does not hold yet. */
    public static ArrayList<String> findFilesToAdd(Context context, File dir, HashSet<String> paths) {
        HashSet<String> known = pathsIn(context, dir, true);
        ArrayList<String> toAdd = new ArrayList<>();
        for (String path : paths) {
            if (!known.contains(path)) {
                toAdd.add(path);
            }
        }
        return toAdd;
    }

    /** Adds to out every path the media database holds under root; stops early when stop is set. */
    public static void collectMediaPaths(Context context, File root, ArrayList<String> out, AtomicBoolean stop) {
        for (String path : pathsIn(context, root, false)) {
            if (stop != null && stop.get()) {
                return;
            }
            out.add(path);
        }
    }

    /** Enters a picture file into the media database under title; the new entry's Uri or null. */
    public static Uri insertImage(ContentResolver resolver, String title, File file, long dateTaken, ImageInfo info) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, info.getMimeType());
        values.put(MediaStore.Images.Media.ORIENTATION, info.rotation);
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        try {
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
