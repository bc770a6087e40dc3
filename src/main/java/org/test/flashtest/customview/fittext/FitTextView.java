/*
 * TextView whose text size is fitted while it is measured. Construction saves the starting size
 * and whether textSize was given in sp. Each bounded-width measure pass derives a floor of 9 sp or
 * dp and asks SmbPanel.adjustTextSize to fit the width and line limit between the two sizes. It
 * then calls SmbPanel.adjustToHeight with the floor, the height and a callback that re-measures,
 * and only then does the real measure.
 */
package org.test.flashtest.customview.fittext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import textfit.SmbPanel;

@SuppressLint("AppCompatCustomView")
public class FitTextView extends TextView {
    /**
     * True unless a dimension textSize attribute uses some unit other than sp; dp, px and others
     * all select the dp floor.
     */
    private boolean isSpUnit = true;
    private float originalTextSize;

    public FitTextView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Taken before any adjustment, so it reflects the theme or layout size.
        originalTextSize = getTextSize();
        if (attrs != null) {
            int[] textAttrs = new int[]{android.R.attr.textSize};
            TypedArray ta = context.obtainStyledAttributes(attrs, textAttrs);
            TypedValue value = ta.peekValue(0);
            if (value != null && value.type == TypedValue.TYPE_DIMENSION) {
                int complexUnit = value.data & TypedValue.COMPLEX_UNIT_MASK;
                isSpUnit = (complexUnit == TypedValue.COMPLEX_UNIT_SP);
            }
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int availableWidth = widthSize - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();

        // An UNSPECIFIED width or a zero starting size leaves the text as it is.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && originalTextSize > 0) {
            float minTextSize = TypedValue.applyDimension(isSpUnit ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, 9f, getResources().getDisplayMetrics());
            // An unset limit reads as Integer.MAX_VALUE; it and any nonpositive limit fall back to
            // 2 lines.
            int maxLines = getMaxLines() > 0 && getMaxLines() != Integer.MAX_VALUE ? getMaxLines() : 2;
            int availableHeight = 0;
            // availableHeight stays 0 when the height is unbounded.
            if (!(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                availableHeight = heightSize - this.getCompoundPaddingTop() - this.getCompoundPaddingBottom();
            }

            // The larger of start and floor is the upper bound and the smaller the lower. For
            // example, 40px start and 27px floor give 40 and 27.
            SmbPanel.adjustTextSize(this, availableWidth, Math.max(originalTextSize, minTextSize), Math.min(originalTextSize, minTextSize), maxLines);
            int zeroWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // The callback measures with a 0 UNSPECIFIED spec in the height slot.
            SmbPanel.adjustToHeight(this, Math.min(originalTextSize, minTextSize), availableHeight, () -> FitTextView.super.onMeasure(widthMeasureSpec, zeroWidth));
        }

        // Runs in every case, after any size change, to produce the final dimensions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
