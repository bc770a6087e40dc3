/*
 * Draws a timeline marker from styled attributes read once at construction. readAttributes builds
 * the paints, onSizeChanged computes the circle and bar rectangles from the view size, and onDraw
 * paints the bar first so the circle lies on top. hide and show toggle only the circle; the bar is
 * drawn whenever its paint exists. Paints that are not needed stay null, and onDraw checks for
 * that.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zipperplus7.R;

import org.test.flashtest.util.ScreenUtil;

/**
 * Timeline marker: a vertical bar with a circle drawn over it.
 */
public class TimeLineBarView extends View {

    private Paint strokePaint, fillPaint, barPaint;
    private RectF outerRect = new RectF(), barRect = new RectF();
    private int strokeWidth, strokeColor, fillColor, barWidth, ringColor;
    private float radius;
    private boolean visible = true;
    private boolean solid;

    public TimeLineBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TimeLineBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by their position in R.styleable.CircleView, so these indices must
        // match that array's order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
        strokeWidth = a.getDimensionPixelSize(2, 0);
        strokeColor = a.getColor(0, Color.TRANSPARENT);
        solid = a.getBoolean(1, false);
        // Without this attribute fillColor stays 0, which is fully transparent.
        if (a.hasValue(3))
            fillColor = a.getColor(3, Color.TRANSPARENT);
        barWidth = a.getDimensionPixelSize(5, 0);
        ringColor = a.getColor(4, Color.TRANSPARENT);
        a.recycle();

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        // A solid circle or a zero stroke width leaves strokePaint null, so onDraw fills the whole
        // oval instead.
        if (!solid && strokeWidth > 0) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
        }

        if (barWidth > 0) {
            barPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            barPaint.setColor(ringColor);
            barPaint.setStyle(Paint.Style.FILL);
        }
    }

    public void hide() {
        visible = false;
        invalidate();
    }

    public void show() {
        visible = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Skipped in the layout editor and before the view has a size, since the rectangles are
        // only set in onSizeChanged outside edit mode.
        if (!isInEditMode() && getWidth() > 0 && getHeight() > 0) {
            if (barPaint != null)
                canvas.drawRect(barRect, barPaint);
            if (visible) {
                if (strokePaint != null) {
                    canvas.drawOval(outerRect, strokePaint);
                    // to prevent antialias problem explicitly inset stroke size
                    RectF insetRect = new RectF(outerRect);
                    insetRect.inset(strokeWidth, strokeWidth);
                    canvas.drawOval(insetRect, fillPaint);
                } else {
                    canvas.drawOval(outerRect, fillPaint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isInEditMode()) {
            // Example: a 40x100 view gives radius 20, so the oval spans x 0 to 40 and y from the
            // 3dp offset to offset plus 40.
            radius = Math.min(w, h) / 2f;

            int offset = (int) ScreenUtil.convertDpToPixel(3);
            outerRect.set(getWidth() / 2 - radius, offset, getWidth() / 2 + radius, offset + radius * 2);
            // Shrinks the oval 2 px on every side, making the example 36 px across.
            outerRect.inset(2f, 2f);

            if (barWidth > 0) {
                // Integer division, so a barWidth of 5 gives barHalf 2 and a bar 4 px wide,
                // centred and spanning the full height.
                int barHalf = barWidth / 2;
                barRect.set(getWidth() / 2 - barHalf, 0, getWidth() / 2 + barHalf, getHeight());
            }
        }
    }
}
