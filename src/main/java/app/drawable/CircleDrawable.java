/*
 * Draws a filled anti-aliased oval that covers the drawable's bounds, with an optional outline
 * ring drawn on top. The constructor decides once whether the outline exists. onBoundsChange keeps
 * both rectangles in step with the bounds, and draw paints the fill before the outline so the ring
 * stays visible.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.test.flashtest.util.ScreenUtil;

public class CircleDrawable extends Drawable {

    private final RectF fillBounds = new RectF();
    private final Paint fillPaint = new Paint();
    /**
     * This field and strokePaint stay null when the stroke color is Color.TRANSPARENT. draw and
     * onBoundsChange test for null to skip the outline.
     */
    private RectF strokeBounds;
    private Paint strokePaint;

    public CircleDrawable(int fillColor, int strokeColor) {
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        if (strokeColor != Color.TRANSPARENT) {
            strokeBounds = new RectF();
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            strokePaint.setColor(strokeColor);
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            // The outline is one dp wide, converted to pixels once at construction.
            strokePaint.setStrokeWidth(ScreenUtil.convertDpToPixel(1));
            strokePaint.setStyle(Paint.Style.STROKE);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(fillBounds, fillPaint);
        if (strokePaint != null)
            canvas.drawOval(strokeBounds, strokePaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        fillBounds.set(bounds);
        if (strokeBounds != null) {
            strokeBounds.set(bounds);
            // The outline is inset by two pixels on each side, so a 100x100 bound gives a 96x96
            // ring inside the fill edge. The inset is a fixed pixel count and is not scaled by
            // density like the stroke width.
            final float space = 2; // 2 pixels
            strokeBounds.inset(space, space);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha only reaches the fill paint. Invalidating only when the value differs avoids
        // redundant redraws when the same alpha is set repeatedly.
        if (fillPaint.getAlpha() != alpha) {
            fillPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The color filter, dither and bitmap-filter settings go to the fill paint only; the
        // outline paint keeps the values set in the constructor.
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public void setDither(boolean dither) {
        fillPaint.setDither(dither);
        invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        fillPaint.setFilterBitmap(filter);
        invalidateSelf();
    }
}
