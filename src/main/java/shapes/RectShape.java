/*
 * A rectangle with startPoint and endPoint as opposite corners.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RectShape extends LineShape {

    public RectShape(Paint paint) {
        super(paint);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
    }
}
