/*
 * Text written along a path, or in one line from (x, y). It keeps its own copy of the paint, so
 * later size or colour changes of the text paint leave it as it was drawn.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import paths.ShapePath;

public class TextShape extends Shape {
    private final boolean onPath;
    private float x;
    private float y;
    private final String text;

    public TextShape(ShapePath path, Paint paint, boolean onPath, float x, float y, String text) {
        super(path, new Paint(paint), null);
        this.onPath = onPath;
        this.x = x;
        this.y = y;
        this.text = text;
    }

    @Override
    public void draw(Canvas canvas) {
        if (onPath) {
            canvas.drawTextOnPath(text, path, 0, 0, paint);
        } else {
            canvas.drawText(text, x, y, paint);
        }
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    protected void offset(float dx, float dy) {
        super.offset(dx, dy);
        x += dx;
        y += dy;
    }
}
