/*
 * The paper under the finger painting: the painting view above it is transparent where nothing
 * is drawn or where the eraser went, and a saved picture gets the same paper under it.
 */
package org.test.flashtest.fingerpainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BackView extends View {
    private final Paint paperPaint = new Paint();

    public BackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paperPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas, paperPaint);
    }

    public void drawBackground(Canvas canvas, Paint paint) {
        Paint paper = new Paint(paint);
        paper.setColor(paperPaint.getColor());
        canvas.drawRect(0, 0, getWidth(), getHeight(), paper);
    }
}
