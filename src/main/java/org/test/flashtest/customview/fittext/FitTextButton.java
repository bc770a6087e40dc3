/*
 * Button whose text size is fitted while it is measured. The constructors record the starting text
 * size and whether the textSize attribute was written in sp. onMeasure then derives a floor of 9
 * in that unit. It hands the width, line limit and size bounds to SmbPanel.adjustTextSize, then
 * hands the floor, the height and a measuring callback to SmbPanel.adjustToHeight, before
 * measuring for real.
 */
package org.test.flashtest.customview.fittext;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import textfit.SmbPanel;

@SuppressLint("AppCompatCustomView")
public class FitTextButton extends Button {
    /**
     * Stays true when no textSize attribute is present or it is not a dimension; any other unit,
     * such as dp or px, makes it false.
     */
    private boolean isSpUnit = true;
    private float originalTextSize;

    public FitTextButton(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public FitTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public FitTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Read before any fitting runs, so it is the size from the theme or layout.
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

        // Fitting is skipped when the width is unbounded or the starting size is zero.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && originalTextSize > 0) {
            float minTextSize = TypedValue.applyDimension(isSpUnit ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP, 9f, getResources().getDisplayMetrics());
            // getMaxLines reports Integer.MAX_VALUE when no limit is set, so an unset or
            // nonpositive limit becomes 2.
            int maxLines = getMaxLines() > 0 && getMaxLines() != Integer.MAX_VALUE ? getMaxLines() : 2;
            int availableHeight = 0;
            if (!(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                availableHeight = heightSize - this.getCompoundPaddingTop() - this.getCompoundPaddingBottom();
            }

            // Max and min keep the bounds ordered even when the starting size is below the floor.
            // A starting 20px against a 27px floor at sp scale 3 gives bounds 27 and 20.
            SmbPanel.adjustTextSize(this, availableWidth, Math.max(originalTextSize, minTextSize), Math.min(originalTextSize, minTextSize), maxLines);
            int zeroWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // The callback measures with an UNSPECIFIED spec of 0 passed in the height position.
            SmbPanel.adjustToHeight(this, Math.min(originalTextSize, minTextSize), availableHeight, () -> FitTextButton.super.onMeasure(widthMeasureSpec, zeroWidth));
        }

        // Always runs last, so the final measured size uses whatever text size was applied above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
