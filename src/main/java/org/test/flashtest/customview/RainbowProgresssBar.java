/*
 * A thin loading bar: a band of rainbow colours that keeps running across the view between
 * start() and stop().
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RainbowProgresssBar extends View {
    /**
     * The first and last colours are the same, so the repeating gradient joins up without a seam
     * where one tile ends and the next begins.
     */
    private static final int[] COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA, 0xFFE53935};
    private final Paint paint = new Paint();
    private final Matrix shift = new Matrix();
    private boolean running;
    /**
     * The gradient's shift in pixels, kept from 0 up to the view's width.
     */
    private float offset;

    public RainbowProgresssBar(Context context) {
        super(context);
    }

    public RainbowProgresssBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        running = true;
        invalidate();
    }

    public void stop() {
        // Only clears the flag: onDraw stops posting frames and the bar keeps showing its last
        // frame.
        running = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One gradient tile spans exactly the view's width; Math.max keeps the gradient from
        // having zero length when the width is 0.
        paint.setShader(new LinearGradient(0, 0, Math.max(w, 1), 0, COLORS, null, Shader.TileMode.REPEAT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first size change there is no shader yet, so nothing is drawn.
        if (paint.getShader() == null) {
            return;
        }
        shift.setTranslate(offset, 0);
        paint.getShader().setLocalMatrix(shift);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (running) {
            // Each frame moves the band by a sixtieth of the width, e.g. 5px on a 300px view, so a
            // full pass takes 60 frames; wrapping at one tile width cannot be seen.
            offset = (offset + getWidth() / 60f) % Math.max(getWidth(), 1);
            // Asks for the next frame only while running; start's invalidate sets the loop going
            // again.
            postInvalidateOnAnimation();
        }
    }
}
