package org.test.flashtest.widgetmemo.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A grid of ready-made colours for the colour picker: rows of hues from light to dark and a row of
 * greys. setSelection picks the cell under a touch point, getColor gives its colour.
 */
public class ColorPaletteView extends View {
    private static final int COLUMNS = 8;
    private static final int ROWS = 6;

    private final int[] colors = new int[COLUMNS * ROWS];
    private int selected = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPaletteView(Context context) {
        this(context, null);
    }

    public ColorPaletteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // hue rows from pale to dark: saturation and value of each row
        float[] saturations = {0.3f, 0.6f, 1f, 1f, 1f};
        float[] values = {1f, 1f, 1f, 0.7f, 0.4f};
        for (int row = 0; row < ROWS - 1; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                colors[row * COLUMNS + col] = Color.HSVToColor(new float[]{col * 360f / COLUMNS, saturations[row], values[row]});
            }
        }
        for (int col = 0; col < COLUMNS; col++) {
            int grey = 255 - col * 255 / (COLUMNS - 1);
            colors[(ROWS - 1) * COLUMNS + col] = Color.rgb(grey, grey, grey);
        }
    }

    /** Selects the cell under (x, y) in view coordinates; a point outside keeps the selection. */
    public void setSelection(int x, int y) {
        if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
            return;
        }
        selected = (y * ROWS / getHeight()) * COLUMNS + x * COLUMNS / getWidth();
        invalidate();
    }

    /** The selected colour, or the first one before any selection. */
    public int getColor() {
        return colors[Math.max(selected, 0)];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / (float) COLUMNS;
        float ch = getHeight() / (float) ROWS;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % COLUMNS * cw, i / COLUMNS * ch, (i % COLUMNS + 1) * cw, (i / COLUMNS + 1) * ch, paint);
        }
        if (selected >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.BLACK);
            float left = selected % COLUMNS * cw;
            float top = selected / COLUMNS * ch;
            canvas.drawRect(left + 2, top + 2, left + cw - 2, top + ch - 2, paint);
        }
    }
}
