/*
 * An erased stroke: its paint clears the pixels under the path. The cursor, a ring of the eraser's
 * width at the end of the path, shows where it erases.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import paths.ShapePath;

public class EraserShape extends Shape {
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EraserShape(ShapePath path, Paint paint) {
        super(path, paint, null);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(Color.GRAY);
        cursorPaint.setStrokeWidth(2);
    }

    public void drawCursor(Canvas canvas) {
        canvas.drawCircle(path.lastX, path.lastY, paint.getStrokeWidth() / 2, cursorPaint);
    }
}
