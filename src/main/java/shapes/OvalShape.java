/*
 * An oval inside the rectangle ovalRect, spanned from startPoint to endPoint.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class OvalShape extends LineShape {
    /**
     * The caller assigns this like the points, and draw reads only this rectangle.
     */
    public RectF ovalRect;

    public OvalShape(Paint paint) {
        super(paint);
    }

    @Override
    public void setEndPoint(float x, float y) {
        // Keeps ovalRect spanning from startPoint to the new corner, so the oval follows the
        // finger.
        super.setEndPoint(x, y);
        ovalRect.set(startPoint.x, startPoint.y, x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(ovalRect, paint);
    }

    @Override
    protected void offset(float dx, float dy) {
        // The rectangle is moved as well, because draw ignores the points.
        super.offset(dx, dy);
        ovalRect.offset(dx, dy);
    }
}
