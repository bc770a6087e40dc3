/*
 * Draws a filled circle behind the image and repaints on every press-state change, so the fill
 * color follows the pressed state.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A round floating button: its image on a filled circle, darker while pressed.
 */
public class CircleButton extends AppCompatImageView {

    private static final int COLOR = 0xFF3F51B5;
    private static final int PRESSED_COLOR = 0xFF283593;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context) {
        this(context, null);
    }

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(isPressed() ? PRESSED_COLOR : COLOR);
        // The radius is half the shorter side, so in a non-square view the circle stays centred
        // and touches the shorter edges. super.onDraw comes after it so the image is drawn on top.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
        super.onDraw(canvas);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The fill is painted in onDraw rather than by a state drawable, so without this redraw
        // the circle would keep its old color.
        invalidate();
    }
}
