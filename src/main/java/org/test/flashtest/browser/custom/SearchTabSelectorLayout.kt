/*
 * Paints a pill-style tab bar behind its horizontally laid-out children: a rounded background, a
 * rounded highlight over the selected child, then an optional rounded border, all using one corner
 * radius. init reads colours, radius, border width and the first selection from styled attributes.
 * Each setter stores its value and invalidates so that onDraw repaints. The highlight follows the
 * selected child's laid-out bounds, so it appears only after layout.
 */
package org.test.flashtest.browser.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import org.dalvero.zipperplus7.R

class SearchTabSelectorLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Shared by the background and highlight passes; onDraw resets its colour and style before
     * each rectangle, so neither pass relies on what the other left behind.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Set up once in init and afterwards changed only by setBorderColor and setBorderWidth,
     * because onDraw uses it as it stands.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val backgroundRect = RectF()
    private val selectedRect = RectF()
    private val borderRect = RectF()
    /**
     * The value read from attributes is not range-checked here, so onDraw skips the highlight
     * whenever it falls outside 0 until childCount.
     */
    private var selectedIndex = 0

    private var cornerRadius = 0f
    private var selectedColor = 0
    private var backColor = 0
    private var borderColor = 0
    private var borderWidth = 0f

    init {
        // ViewGroups skip onDraw by default; without this call the background, highlight and
        // border would never be painted.
        setWillNotDraw(false)
        orientation = HORIZONTAL

        // Attributes are read by position in the AppStyleables array, and each one falls back to
        // the default given beside it when absent.
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.SearchTabSelectorLayout
        )

        try {
            selectedIndex =
                a.getInt(5, 0)

            cornerRadius =
                a.getDimension(
                    3,
                    50f
                )

            selectedColor =
                a.getColor(
                    4,
                    ContextCompat.getColor(context,
                        android.R.color.holo_blue_dark)
                )

            backColor =
                a.getColor(
                    0,
                    ContextCompat.getColor(context,
                        android.R.color.white)
                )

            borderColor =
                a.getColor(
                    1,
                    ContextCompat.getColor(context,
                        android.R.color.transparent)
                )

            borderWidth =
                a.getDimension(
                    2,
                    0f
                )

        } finally {
            a.recycle()
        }
        this.borderPaint.style = Paint.Style.STROKE
        this.borderPaint.strokeWidth = this.borderWidth
        this.borderPaint.color = this.borderColor
    }

    fun getSelectedIndex(): Int {
        return selectedIndex
    }

    /**
     * Repeats and out-of-range values are ignored, so nothing can be selected before children
     * exist; with three children, 2 is accepted and 3 is dropped.
     */
    fun setSelectedIndex(index: Int) {
        if (index == this.selectedIndex) {
            return
        }
        if (index < 0 || index >= this.childCount) {
            return
        }
        this.selectedIndex = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val count = this.childCount
        if (count == 0) {
            super.onDraw(canvas)
            return
        }
        // Inset by half the stroke so the border is not clipped
        val hbw = this.borderWidth / 2f
        // With a 4px border, hbw is 2, so the rect runs from 2 to width minus 2, and the stroke
        // centred on that edge covers pixels 0 to 4 inside the view.
        this.backgroundRect.set(hbw, hbw, this.width - hbw, this.height - hbw)
        this.fillPaint.color = this.backColor
        this.fillPaint.style = Paint.Style.FILL
        canvas.drawRoundRect(this.backgroundRect, this.cornerRadius, this.cornerRadius, this.fillPaint)
        // Drawn after the background so it covers it; the rectangle is the child's own bounds in
        // this layout's coordinates and is not inset by the border.
        if (this.selectedIndex >= 0 && this.selectedIndex < count) {
            val selectedChild = this.getChildAt(this.selectedIndex)
            this.selectedRect.set(
                selectedChild.left.toFloat(),
                selectedChild.top.toFloat(),
                selectedChild.right.toFloat(),
                selectedChild.bottom.toFloat()
            )
            this.fillPaint.color = this.selectedColor
            this.fillPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(this.selectedRect, this.cornerRadius, this.cornerRadius, this.fillPaint)
        }
        // Stroked last so the border sits on top of the highlight's edges.
        if (this.borderWidth > 0f) {
            this.borderRect.set(hbw, hbw, this.width - hbw, this.height - hbw)
            canvas.drawRoundRect(this.borderRect, this.cornerRadius, this.cornerRadius, this.borderPaint)
        }
        super.onDraw(canvas)
    }

    fun setBackColor(color: Int) {
        this.backColor = color
        this.invalidate()
    }

    fun setBorderColor(color: Int) {
        this.borderColor = color
        this.borderPaint.color = color
        this.invalidate()
    }

    fun setBorderWidth(width: Float) {
        this.borderWidth = width
        this.borderPaint.strokeWidth = width
        this.invalidate()
    }

    fun setCornerRadius(radius: Float) {
        this.cornerRadius = radius
        this.invalidate()
    }

    fun setSelectedColor(color: Int) {
        this.selectedColor = color
        this.invalidate()
    }
}
