/*
 * An edit field that shrinks its text so the widest line fits the width inside the padding. Every
 * text or size change searches between the minimum size and the size the field was inflated with,
 * and applies the largest size that fits. Text that does not fit even at the minimum keeps the
 * minimum size (the calculator display then wraps it).
 */
package org.test.flashtest.calc;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

public class AutofitEditText extends AppCompatEditText {
    private static final float MIN_TEXT_SIZE_SP = 16;

    private float minTextSize;
    private float maxTextSize;
    /**
     * False while the super constructor runs: TextView sets its text there, before the bounds
     * are known.
     */
    private boolean ready;

    public AutofitEditText(Context context) {
        super(context);
        init();
    }

    public AutofitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutofitEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = Math.min(maxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        ready = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refitText();
    }

    private void refitText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (!ready || width <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        String[] lines = getText() == null ? new String[0] : getText().toString().split("\n");
        float lo = minTextSize;
        float hi = maxTextSize;
        if (!fits(paint, lines, hi, width)) {
            // Ten halvings of the range are finer than a pixel for any usable text size.
            for (int i = 0; i < 10; i++) {
                float mid = (lo + hi) / 2;
                if (fits(paint, lines, mid, width)) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            hi = lo;
        }
        if (hi != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, hi);
        }
    }

    private static boolean fits(Paint paint, String[] lines, float size, int width) {
        paint.setTextSize(size);
        for (String line : lines) {
            if (paint.measureText(line) > width) {
                return false;
            }
        }
        return true;
    }
}
