/*
 * A picture from an image file, stretched into the rectangle from startPoint to endPoint.
 */
package shapes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;

import org.test.flashtest.util.LogUtil;

public class ImageShape extends LineShape {
    private Bitmap bitmap;

    public ImageShape(int color, Paint paint, File file) {
        super(paint);
        try {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception | OutOfMemoryError e) {
            LogUtil.e(e);
        }
    }

    /**
     * null when the file could not be read.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rect = new RectF(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
        rect.sort();
        canvas.drawBitmap(bitmap, null, rect, paint);
    }
}
