/*
 * Text view for home-screen buttons. Every constructor applies the same defaults: 12sp text, up to
 * three lines ending in an ellipsis, top-centred layout and 8dp of bottom padding. Before each
 * measure pass, the width available for text goes to SmbPanel.fitTextSize with size bounds of 12sp
 * and 9sp. setText also copies the text into the content description.
 */
package org.dalvero.astrotheme.control;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import textfit.SmbPanel;

public class HomeButtonTextView extends AppCompatTextView {

    public HomeButtonTextView(Context context) {
        super(context);
        configureDefaults(context);
    }

    public HomeButtonTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        configureDefaults(context);
    }

    public HomeButtonTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureDefaults(context);
    }

    private void configureDefaults(Context context) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setMaxLines(3);
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        // Converts 8dp to pixels, for example 16 px at density 2; left, top and right keep
        // whatever padding super set from attributes.
        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), paddingBottom);
    }

    private void autoSizeText(int maxWidth) {
        Resources res = getResources();
        // scaledDensity includes the user's font scale, so at 2.0 the bounds passed on are 24 and
        // 18 pixels, with a limit of 3 lines.
        float scale = res.getDisplayMetrics().scaledDensity;
        float maxTextSize = 12 * scale;
        float mintextSize = 9 * scale;
        SmbPanel.adjustTextSize(this, maxWidth, maxTextSize, mintextSize, 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 100 px width spec with 8 px compound padding on each side leaves 84 px for
        // text.
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // An UNSPECIFIED mode carries no usable width, and a width eaten up by padding gives
        // nothing to fit, so sizing is skipped in both cases.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && availableWidth > 0)
            autoSizeText(availableWidth);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        setContentDescription(text);
    }
}
