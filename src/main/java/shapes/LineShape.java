/*
 * A straight line from startPoint to endPoint.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import paths.ShapePath;

public class LineShape extends Shape {
    /**
     * The constructor creates neither point. Whoever builds the shape assigns both before
     * setEndPoint, draw or a drag, since all of these read them.
     */
    public PointF startPoint;
    public PointF endPoint;

    public LineShape(Paint paint) {
        super(new ShapePath(), paint, null);
    }

    public void setEndPoint(float x, float y) {
        endPoint.set(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Moves only the two points, since draw uses them and not the inherited path.
     */
    @Override
    protected void offset(float dx, float dy) {
        startPoint.offset(dx, dy);
        endPoint.offset(dx, dy);
    }
}
