/*
 * A path traced by the finger from startPoint; the painting screen writes text along it or from
 * its start. While it is traced it shows filled when filled is set, otherwise as a stroke.
 */
package shapes;

import android.graphics.Paint;
import android.graphics.PointF;

import paths.ShapePath;

public class FreehandShape extends Shape {
    public PointF startPoint;
    public boolean textOnPath;

    public FreehandShape(ShapePath path, Paint paint, boolean filled, float x, float y) {
        super(path, filled ? filledPaint(paint) : paint, null);
        startPoint = new PointF(x, y);
    }

    private static Paint filledPaint(Paint paint) {
        Paint fill = new Paint(paint);
        fill.setStyle(Paint.Style.FILL);
        return fill;
    }

    @Override
    protected void offset(float dx, float dy) {
        super.offset(dx, dy);
        startPoint.offset(dx, dy);
    }
}
