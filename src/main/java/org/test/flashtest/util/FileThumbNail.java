/*
 * The file-list icons by file type code (its high nibble is the kind: 16 image, 48 audio, 64
 * video, 80 archive, 96 document; 32 flash, 33 pdf, 35 apk, 36 html), plus the folder, plain file
 * and unknown icons. Each icon is a coloured rounded square with a short label, drawn once per
 * instance.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Each instance draws its own twelve bitmaps in the constructor and keeps them until releaseAll;
 * getDrawable and setImageDrawable only hand out those same objects, so every row of one type
 * shares one drawable.
 */
public class FileThumbNail {
    private static final int ICON_SIZE_DP = 40;

    private final Context context;
    private final int size;

    /**
     * Public so callers can pick the folder, unknown and other icons directly; getDrawable never
     * returns the folder or unknown icon.
     */
    public BitmapDrawable mFolderDrawable;
    public BitmapDrawable mUnknownDrawable;
    public BitmapDrawable mDefaultFileDrawable;
    public BitmapDrawable mImgFileDrawable;
    public BitmapDrawable mAudioFileDrawable;
    public BitmapDrawable mVideoFileDrawable;
    public BitmapDrawable mApkFileDrawable;
    private BitmapDrawable archiveDrawable;
    private BitmapDrawable documentDrawable;
    private BitmapDrawable pdfDrawable;
    private BitmapDrawable flashDrawable;
    private BitmapDrawable htmlDrawable;

    private FileThumbNail(Context context) {
        // Only this context's Resources are used, by icon, so the application context is enough
        // and no screen is held.
        this.context = context.getApplicationContext();
        // Pixel edge of every icon, truncated: at density 2.0, 40 × 2.0 gives 80; at 1.5 it gives
        // 60. It must be set before the icon calls below, which read it.
        this.size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        mFolderDrawable = icon(0xFFF4B400, "DIR");
        mUnknownDrawable = icon(0xFF9E9E9E, "?");
        mDefaultFileDrawable = icon(0xFF607D8B, "FILE");
        mImgFileDrawable = icon(0xFF43A047, "IMG");
        mAudioFileDrawable = icon(0xFFFB8C00, "AUD");
        mVideoFileDrawable = icon(0xFFE53935, "VID");
        mApkFileDrawable = icon(0xFF7CB342, "APK");
        archiveDrawable = icon(0xFF795548, "ZIP");
        documentDrawable = icon(0xFF1E88E5, "TXT");
        pdfDrawable = icon(0xFFB71C1C, "PDF");
        flashDrawable = icon(0xFF8E24AA, "SWF");
        htmlDrawable = icon(0xFF00897B, "HTM");
    }

    public static FileThumbNail create(Context context) {
        return new FileThumbNail(context);
    }

    public BitmapDrawable getDrawable(int type) {
        // The high nibble picks the family, so every code in it shares one icon: jpg 17 & 0xF0
        // gives 16, image; tar 87 gives 80, archive; 128 is grouped with archives too.
        switch (type & 0xF0) {
            case 16:
                return mImgFileDrawable;
            case 48:
                return mAudioFileDrawable;
            case 64:
                return mVideoFileDrawable;
            case 80:
            case 128:
                return archiveDrawable;
            case 96:
                return documentDrawable;
        }
        // Codes 32 to 47 have no family icon, so only these exact values match; 34 or 0 reach the
        // default file icon, as does 113, whose nibble 112 is not handled above.
        switch (type) {
            case 32:
                return flashDrawable;
            case 33:
                return pdfDrawable;
            case 35:
                return mApkFileDrawable;
            case 36:
                return htmlDrawable;
        }
        return mDefaultFileDrawable;
    }

    public void setImageDrawable(ImageView view, int type) {
        if (view != null) {
            view.setImageDrawable(getDrawable(type));
        }
    }

    /**
     * Lets go of the icons, so that their bitmaps can be freed; views that still show one keep it.
     */
    public void releaseAll() {
        // After this, getDrawable returns null for every type and setImageDrawable passes null to
        // the view.
        mFolderDrawable = mUnknownDrawable = mDefaultFileDrawable = mImgFileDrawable = null;
        mAudioFileDrawable = mVideoFileDrawable = mApkFileDrawable = null;
        archiveDrawable = documentDrawable = pdfDrawable = flashDrawable = htmlDrawable = null;
    }

    private BitmapDrawable icon(int color, String label) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // For an 80 px icon the square runs from 8 to 72 px with corners of about 13.3 px, and the
        // label is 20 px high.
        float r = size / 6f;
        canvas.drawRoundRect(new RectF(size / 10f, size / 10f, size * 0.9f, size * 0.9f), r, r, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 4f);
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs sit centred on the middle of the square.
        canvas.drawText(label, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return new BitmapDrawable(context.getResources(), bm);
    }
}
