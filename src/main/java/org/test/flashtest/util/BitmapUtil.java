/*
 * Bitmap helpers: image sizes without decoding the pixels, decoding scaled down to what is shown
 * and turned upright by the EXIF orientation, resizing, and circle and rounded-corner shapes.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

public class BitmapUtil {
    private static final int THUMBNAIL_SIZE_DP = 96;

    /**
     * {width, height} of the image file; {0, 0} when it is no image.
     */
    public static int[] getBitmapSizeWithDecode(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return new int[]{Math.max(opts.outWidth, 0), Math.max(opts.outHeight, 0)};
    }

    public static int[] getBitmapSizeWithDecodeWithUriFd(Context context, Uri uri) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd != null) {
                BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return new int[]{Math.max(opts.outWidth, 0), Math.max(opts.outHeight, 0)};
    }

    /**
     * The image upright, its longer side at most size pixels; null when it cannot be decoded.
     */
    public static Bitmap decodeThumbnail(Context context, String path, int size) {
        Bitmap bm = decodeUpright(context, path, size, size);
        if (bm == null) {
            return null;
        }
        Bitmap out = getResizeBitmap(bm, size);
        if (out != bm) {
            bm.recycle();
        }
        return out;
    }

    public static Bitmap getThumbnailFromFile(Context context, String path) {
        int size = (int) (THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);
        return decodeThumbnail(context, path, size);
    }

    /**
     * The image upright and scaled to the given width, keeping its proportions.
     */
    public static Bitmap rescaleAndRotateBitmap(Context context, String path, int width) {
        Bitmap bm = decodeUpright(context, path, width, 0);
        if (bm == null || bm.getWidth() == width || width <= 0) {
            return bm;
        }
        int height = Math.max(1, Math.round(bm.getHeight() * (float) width / bm.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bm, width, height, true);
        if (scaled != bm) {
            bm.recycle();
        }
        return scaled;
    }

    /**
     * A size x size square from the middle of the upright image, scaled so that its shorter side
     * fills the square.
     */
    public static Bitmap rescaleCenterCropAndRotateBitmap(Context context, String path, int size) {
        Bitmap bm = decodeUpright(context, path, size, size);
        if (bm == null || size <= 0) {
            return bm;
        }
        float scale = size / (float) Math.min(bm.getWidth(), bm.getHeight());
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((size - bm.getWidth() * scale) / 2f, (size - bm.getHeight() * scale) / 2f);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bm, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        bm.recycle();
        return out;
    }

    /**
     * The bitmap scaled so that its longer side is size pixels; the same bitmap when it already
     * is.
     */
    public static Bitmap getResizeBitmap(Bitmap bm, int size) {
        int longer = Math.max(bm.getWidth(), bm.getHeight());
        if (longer == size || size <= 0 || longer == 0) {
            return bm;
        }
        float scale = size / (float) longer;
        return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)), Math.max(1, Math.round(bm.getHeight() * scale)), true);
    }

    public static Bitmap scaleToHeight(Bitmap bm, int height) {
        if (bm == null || bm.getHeight() == height || height <= 0) {
            return bm;
        }
        int width = Math.max(1, Math.round(bm.getWidth() * (float) height / bm.getHeight()));
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Bytes the bitmap's pixels take; 0 for null.
     */
    public static int getSizeOfBitmap(Bitmap bm) {
        return bm == null || bm.isRecycled() ? 0 : bm.getByteCount();
    }

    /**
     * The largest circle from the middle of the bitmap, transparent outside.
     */
    public static Bitmap createCircleBitmap(Bitmap bm) {
        int size = Math.min(bm.getWidth(), bm.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bm.getWidth() - size) / 2;
        int top = (bm.getHeight() - size) / 2;
        canvas.drawBitmap(bm, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }

    public static Bitmap createRoundedBitmap(Bitmap bm, int radius) {
        Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bm, 0, 0, paint);
        return out;
    }

    /**
     * Decodes the file with a sample size that keeps it at least reqWidth x reqHeight (0 = no
     * bound), then turns it by its EXIF angle.
     */
    public static Bitmap decodeUpright(Context context, String path, int reqWidth, int reqHeight) {
        int[] size = getBitmapSizeWithDecode(path);
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        int angle = ImageUtils.getImageValidAngle(context, path);
        boolean turned = angle == 90 || angle == 270;
        int w = turned ? size[1] : size[0];
        int h = turned ? size[0] : size[1];
        int sample = 1;
        while ((reqWidth <= 0 || w / (sample * 2) >= reqWidth) && (reqHeight <= 0 || h / (sample * 2) >= reqHeight)
                && (reqWidth > 0 || reqHeight > 0)) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bm;
        try {
            bm = BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            return null;
        }
        if (bm == null || angle <= 0) {
            return bm;
        }
        Matrix m = new Matrix();
        m.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        if (rotated != bm) {
            bm.recycle();
        }
        return rotated;
    }
}
