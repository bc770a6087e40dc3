/*
 * A note pinned over the tabs that shows for a few seconds and then fades away.
 */
package com.dalvero.myedit.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class PostItView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val hide = Runnable { animate().alpha(0f).withEndAction { visibility = GONE }.start() }

    fun showAndAutoHide(showMillis: Long = 4000) {
        removeCallbacks(hide)
        animate().cancel()
        alpha = 1f
        visibility = VISIBLE
        postDelayed(hide, showMillis)
    }
}
