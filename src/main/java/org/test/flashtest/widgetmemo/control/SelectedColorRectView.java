/*
 * Keeps one colour and repaints whenever it or the enabled state changes. onDraw then fills the
 * whole view with that colour and strokes a frame over it, using a fainter fill and a lighter
 * frame while the view is disabled.
 */
package org.test.flashtest.widgetmemo.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour swatch of the widget editors: a rectangle filled with the chosen colour, framed, and
 * faded while disabled.
 */
public class SelectedColorRectView extends View {
    /**
     * White until setFillColor is called.
     */
    private int fillColor = Color.WHITE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SelectedColorRectView(Context context) {
        super(context);
    }

    public SelectedColorRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFillColor(int color) {
        fillColor = color;
        // Without invalidate the new colour would not appear until something else redraws the
        // view.
        invalidate();
    }

    public int getFillColor() {
        return fillColor;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled state changes both the fill alpha and the frame colour, so a redraw is needed
        // here too.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // setColor has already applied the colour's own alpha, and this replaces it. Disabled
        // shows a quarter of it by integer division; for example, opaque 255 becomes 63.
        paint.setAlpha(isEnabled() ? Color.alpha(fillColor) : Color.alpha(fillColor) / 4);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke is centred on its rectangle, so the 2-pixel frame drawn 1 pixel in from each
        // edge stays inside the view's bounds.
        paint.setStrokeWidth(2);
        paint.setColor(isEnabled() ? Color.DKGRAY : Color.LTGRAY);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
    }
}
