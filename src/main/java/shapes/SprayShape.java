/*
 * An airbrush: every added point scatters small dots at random inside a circle around it.
 */
package shapes;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

import paths.ShapePath;

public class SprayShape extends Shape {
    private static final int DOTS_PER_POINT = 20;

    private final Random random = new Random();
    private final float radius;
    private final float dotRadius;

    public SprayShape(float x, float y, Paint paint) {
        // The paint is copied before it is set to fill, so the caller's stroke paint keeps its
        // style.
        super(new ShapePath(), new Paint(paint), null);
        this.paint.setStyle(Paint.Style.FILL);
        // The spray circle grows with the stroke width: a width of 5 gives a radius of 20 and a
        // dot radius of max(1, 0.625) = 1.
        radius = paint.getStrokeWidth() * 2 + 10;
        dotRadius = Math.max(1, paint.getStrokeWidth() / 8);
        addPoint(x, y);
    }

    public void addPoint(float x, float y) {
        for (int i = 0; i < DOTS_PER_POINT; i++) {
            double angle = random.nextDouble() * 2 * Math.PI;
            // Taking the square root of a uniform value spreads the dots evenly over the circle's
            // area instead of crowding its centre.
            double distance = Math.sqrt(random.nextDouble()) * radius;
            path.addCircle(x + (float) (Math.cos(angle) * distance), y + (float) (Math.sin(angle) * distance),
                    dotRadius, Path.Direction.CW);
        }
    }
}
