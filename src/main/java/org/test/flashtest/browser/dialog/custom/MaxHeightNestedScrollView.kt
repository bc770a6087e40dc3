/*
 * A NestedScrollView that is never taller than a size set by the first MaxHeightScrollView
 * attribute, which defaults to Int.MAX_VALUE pixels when unset. onMeasure swaps the parent's
 * height spec for an AT_MOST spec of that size, or of the parent's limit if smaller, so the view
 * fits its content up to the cap.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.NestedScrollView
import org.dalvero.zipperplus7.R

class MaxHeightNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NestedScrollView(context, attrs) {
    private var maxHeight = 0

    init {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0)
        try {
            maxHeight = a.getDimensionPixelSize(0, Int.MAX_VALUE)
        } finally {
            a.recycle()
        }
    }

    // Caps the measured height at maxHeight
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's own height limit, when it has one, is kept if it is below maxHeight.
        val cap = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            this.maxHeight
        } else {
            minOf(this.maxHeight, View.MeasureSpec.getSize(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST))
    }
}
