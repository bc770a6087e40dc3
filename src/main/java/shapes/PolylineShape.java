/*
 * Straight segments from the first touch point through every added point.
 */
package shapes;

import android.graphics.Paint;

import paths.ShapePath;

public class PolylineShape extends Shape {

    public PolylineShape(float x, float y, Paint paint) {
        super(new ShapePath(), paint, null);
        path.moveTo(x, y);
    }

    public void addPoint(float x, float y) {
        path.lineTo(x, y);
    }
}
