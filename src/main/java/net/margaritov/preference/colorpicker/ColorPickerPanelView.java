/*
 * Paints a gray frame and fills its inside with the stored colour. setColor invalidates the view,
 * so the next draw shows the new value.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framed rectangle showing one colour: the old and the new colour of the colour picker.
 */
public class ColorPickerPanelView extends View {
    private int color = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerPanelView(Context context) {
        super(context);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        // Without this the panel keeps showing the old colour until something else redraws it.
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(color);
        // The 2-pixel inset leaves the gray edge visible: a 40x20 view is filled from 2 to 38
        // across and 2 to 18 down.
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
    }
}
