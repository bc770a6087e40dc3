/*
 * A stamp: a picture from a drawable resource or an image file, scaled so its longer side is
 * eight stroke widths and tinted with the paint colour, centred on the touch point.
 */
package shapes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import java.io.File;

import org.test.flashtest.util.LogUtil;

import paths.ShapePath;

public class StampShape extends Shape {
    private Bitmap bitmap;
    private float left;
    private float top;

    public StampShape(Context context, int color, int width, int resId, float x, float y, Paint paint) {
        super(new ShapePath(), new Paint(paint), null);
        init(decode(context, resId, null), color, width, x, y);
    }

    public StampShape(Context context, int color, int width, File file, float x, float y, Paint paint) {
        super(new ShapePath(), new Paint(paint), null);
        init(decode(context, 0, file), color, width, x, y);
    }

    private static Bitmap decode(Context context, int resId, File file) {
        try {
            return file != null ? BitmapFactory.decodeFile(file.getAbsolutePath())
                    : BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (Exception | OutOfMemoryError e) {
            LogUtil.e(e);
            return null;
        }
    }

    private void init(Bitmap source, int color, int width, float x, float y) {
        if (source != null) {
            float scale = width * 8f / Math.max(source.getWidth(), source.getHeight());
            bitmap = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            setPosition(x, y);
        }
    }

    /**
     * null when the picture could not be read.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Centres the stamp on (x, y); the bounds grow to hold it.
     */
    public void setPosition(float x, float y) {
        left = x - bitmap.getWidth() / 2f;
        top = y - bitmap.getHeight() / 2f;
        bounds.union(new Rect((int) left, (int) top, (int) left + bitmap.getWidth(), (int) top + bitmap.getHeight()));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, left, top, paint);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    protected void offset(float dx, float dy) {
        left += dx;
        top += dy;
    }
}
