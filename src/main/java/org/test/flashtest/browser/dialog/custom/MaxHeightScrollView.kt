/*
 * A ScrollView capped in height by the first MaxHeightScrollView attribute, or by Int.MAX_VALUE
 * pixels when it is absent. It measures with an AT_MOST spec of that size, or of the parent's
 * height limit when that is smaller, so it wraps short
 * content and stops growing at the cap.
 */
package org.test.flashtest.browser.dialog.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ScrollView
import org.dalvero.zipperplus7.R

class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs) {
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
        // The parent's height limit, when it has one, is combined with the cap.
        val parentMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val cap = if (parentMode == View.MeasureSpec.UNSPECIFIED) this.maxHeight
            else minOf(this.maxHeight, View.MeasureSpec.getSize(heightMeasureSpec))
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(cap, View.MeasureSpec.AT_MOST))
    }
}
