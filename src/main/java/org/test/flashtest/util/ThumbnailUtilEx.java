/*
 * Thumbnails for media files: the picture embedded in an audio file, scaled to fit the asked size,
 * and a frame of a video. Either is null when the file has none or cannot be read.
 */
package org.test.flashtest.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class ThumbnailUtilEx {

    /**
     * Returns null when the file has no embedded picture, on any decoding failure, or when the
     * bitmap cannot be decoded.
     */
    public static Bitmap createAudioThumbnail(String path, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            byte[] art = retriever.getEmbeddedPicture();
            if (art == null) {
                return null;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(art, 0, art.length, opts);
            int sample = 1;
            // The sample is doubled while the halved size still covers the target. For 1000x800
            // art and a 200x200 target it goes 1, 2, 4 and stops, decoding at 250x200.
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            // New options clear inJustDecodeBounds, so this decode produces pixels.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(art, 0, art.length, opts);
            // The decoded bitmap is centre-cropped to exactly width by height and then recycled.
            return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        } finally {
            // Runs on every path, including the early null return. A failing release is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static Bitmap createVideoThumbnail(String path) {
        try {
            // MINI_KIND asks the platform for its small thumbnail size.
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
