/*
 * A painted shape: a path drawn with a paint, and first with a second paint under it when there is
 * one (a stroke with an outline). The finger painting view grows bounds in place while the shape is
 * drawn, and uses it for partial redraws and for hit tests. Editable shapes stay selectable after
 * they are drawn in edit mode and can be dragged, by whole pixels, until they are committed.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import paths.ShapePath;

public class Shape {
    public ShapePath path;
    public Paint paint;
    protected Paint secondPaint;
    public final Rect bounds = new Rect();
    public boolean committed;

    private float dragX;
    private float dragY;

    public Shape(ShapePath path, Paint paint, Paint secondPaint) {
        this.path = path;
        this.paint = paint;
        this.secondPaint = secondPaint;
    }

    public void draw(Canvas canvas) {
        if (secondPaint != null) {
            canvas.drawPath(path, secondPaint);
        }
        canvas.drawPath(path, paint);
    }

    public void drawSelection(Canvas canvas, Paint selectionPaint) {
        if (isEditable() && !committed) {
            canvas.drawRect(bounds, selectionPaint);
        }
    }

    public boolean contains(int x, int y) {
        return bounds.contains(x, y);
    }

    public void startDrag(float x, float y) {
        dragX = x;
        dragY = y;
    }

    public void dragTo(float x, float y) {
        int dx = Math.round(x - dragX);
        int dy = Math.round(y - dragY);
        if (dx != 0 || dy != 0) {
            offset(dx, dy);
            bounds.offset(dx, dy);
            dragX += dx;
            dragY += dy;
        }
    }

    public void endDrag() {
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Moves what the shape draws; subclasses with their own points move those too.
     */
    protected void offset(float dx, float dy) {
        path.offset(dx, dy);
    }
}
