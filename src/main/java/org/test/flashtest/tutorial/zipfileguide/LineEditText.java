/*
 * An EditText that draws a blue horizontal rule under every text line, and under the empty line
 * slots down to the bottom of the view. The text is then painted on top of the rules.
 */
package org.test.flashtest.tutorial.zipfileguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LineEditText extends EditText {
    // we need this constructor for LayoutInflater
    public LineEditText(Context c, AttributeSet attrs) {
        // mPaint is already assigned here, because field initializers run before the rest of the
        // constructor body.
        super(c, attrs);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(Color.BLUE);
    }

    private Rect mRect = new Rect();
    private Paint mPaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        // Rules cover whichever is larger, the lines that fit in the view height or the lines of
        // text. For example, a 300 px view with 30 px lines draws 10 rules even when the text has
        // 3 lines.
        int count = getHeight() / getLineHeight();
        if (getLineCount() > count) {
            count = getLineCount();
        }
        Rect r = mRect;
        Paint paint = mPaint;

        // Drawing starts at the first line's baseline and steps down by the line height; the +1
        // puts each rule just below the baseline.
        int baseline = getLineBounds(0, r);
        for (int i = 0; i < count; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += getLineHeight();
        }

        // Calling super last paints the text over the rules.
        super.onDraw(canvas);
    }

}
