/*
 * Strokes a white ring, 4 pixels wide, around the showcase target.
 */
package mi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The start page's showcase look: a white ring around the highlighted control.
 */
public class ShowcaseStyle implements MaterialShowcaseView.Shape {
    @Override
    public void draw(Canvas canvas, Paint paint, Rect target) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        // The radius is half the longer side plus 8: a 100x60 target gets 58, so the ring clears
        // the control.
        canvas.drawCircle(target.exactCenterX(), target.exactCenterY(), Math.max(target.width(), target.height()) / 2f + 8, paint);
    }
}
