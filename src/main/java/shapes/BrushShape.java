/*
 * A round brush: filled dabs of the brush size (or the stroke width, if wider) along the touch
 * points, with dabs put in between points that lie far apart so the trail has no gaps.
 */
package shapes;

import android.graphics.Paint;
import android.graphics.Path;

import paths.ShapePath;

public class BrushShape extends Shape {
    private final float radius;

    public BrushShape(float x, float y, int size, Paint paint) {
        super(new ShapePath(), new Paint(paint), null);
        this.paint.setStyle(Paint.Style.FILL);
        radius = Math.max(size, paint.getStrokeWidth()) / 2;
        path.moveTo(x, y);
        path.addCircle(x, y, radius, Path.Direction.CW);
    }

    public void addPoint(float x, float y) {
        float fromX = path.lastX;
        float fromY = path.lastY;
        int steps = (int) (Math.hypot(x - fromX, y - fromY) / (radius / 2)) + 1;
        for (int i = 1; i <= steps; i++) {
            path.addCircle(fromX + (x - fromX) * i / steps, fromY + (y - fromY) * i / steps, radius, Path.Direction.CW);
        }
        path.moveTo(x, y);
    }
}
