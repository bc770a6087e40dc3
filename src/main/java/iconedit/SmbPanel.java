/*
 * Prepares a picture for use as a shortcut icon, off the UI thread: the source is first copied
 * aside to backOutPath (the source may be a shared temp file that the next photo or crop
 * overwrites), then written upright (EXIF rotation applied) and no wider than MAX_SIZE as a JPEG
 * to rotatedOutPath. The callback gets that path on the UI thread, or "" when the picture cannot
 * be read or written.
 */
package iconedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import callback.ResultCallback;

import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

public class SmbPanel {
    private static final int MAX_SIZE = 1024;

    public void prepareImage(final Activity activity, final String srcPath, final String rotatedOutPath, final String backOutPath, final ResultCallback callback) {
        new CommonTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    File back = new File(backOutPath);
                    Files.copy(new File(srcPath).toPath(), back.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(back.getAbsolutePath(), bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        return "";
                    }
                    Bitmap upright = BitmapUtil.rescaleAndRotateBitmap(activity, back.getAbsolutePath(), Math.min(MAX_SIZE, Math.max(bounds.outWidth, bounds.outHeight)));
                    if (upright == null) {
                        return "";
                    }
                    try (OutputStream out = new FileOutputStream(rotatedOutPath)) {
                        upright.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    }
                    upright.recycle();
                    return rotatedOutPath;
                } catch (Exception | OutOfMemoryError e) {
                    LogUtil.e(e);
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String path) {
                if (!activity.isFinishing()) {
                    callback.run(path);
                }
            }
        }.startTask();
    }
}
