/*
 * The path of a painted shape. Besides the Path itself it keeps the point where the path ends
 * now, so the eraser can show its cursor there.
 */
package paths;

import android.graphics.Path;

public class ShapePath extends Path {
    public float lastX;
    public float lastY;

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        lastX = x;
        lastY = y;
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        lastX = x2;
        lastY = y2;
    }

    @Override
    public void offset(float dx, float dy) {
        super.offset(dx, dy);
        lastX += dx;
        lastY += dy;
    }
}
