/*
 * A seek-bar toggle icon with the same cycle as the hidden menu icon: full image for two seconds,
 * a 2000 ms fade to a transparent image, and a 6000 ms hide that the end of the fade cancels. It
 * has no slide animation. It keeps its icon image through the fade, and it sets the ring color
 * whenever resetAutoHide runs. A touch-down draws a ring that a Timer clears 1200 ms later, and
 * detached blocks changes after the view leaves the window.
 */
package org.test.flashtest.viewer.text.LongText.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.dalvero.zipperplus7.R
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil

class CustomSeekbarImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private var fadeAnimation: Animation? = null
    private var targetTopMargin = 0
    private val hideRunnable: Runnable
    private val fadeRunnable: Runnable
    /**
     * Tracked through the setImageResource override so setDarkColor can detect the transparent
     * state.
     */
    private var currentImageResource = 0
    private lateinit var ringPaint: Paint
    private lateinit var bitmapPaint: Paint
    private var hideTimer: Timer? = null
    private var ringVisible = false
    private var darkMode = false
    private val detached = AtomicBoolean(false)

    init {
        setWillNotDraw(false)

        ringPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = 0x40FFFFFF
            isAntiAlias = true
            strokeWidth = ScreenUtil.convertDpToPixel(context, 1f)
        }

        bitmapPaint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        // Reached only if the fade has not ended within 6000 ms; it resets the top margin to
        // targetTopMargin and shows the transparent image.
        hideRunnable = Runnable {
            applyTransparentState()
        }

        fadeRunnable = Runnable { fadeOut() }

        // Starts the show-then-fade cycle at construction.
        resetAutoHide()
    }

    private fun applyTransparentState() {
        if (detached.get()) return
        try {
            if (layoutParams is RelativeLayout.LayoutParams) {
                val lp = layoutParams as RelativeLayout.LayoutParams
                lp.topMargin = targetTopMargin
                layoutParams = lp
            }
            setImageResource(R.drawable.circle_menu_transparent)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    private fun resetAutoHide() {
        // Clearing both pending tasks first means each call restarts the timings instead of adding
        // to them.
        removeCallbacks(fadeRunnable)
        removeCallbacks(hideRunnable)

        // auto hide after 6 sec -------
        postDelayed(hideRunnable, 6000)

        if (darkMode) {
            setImageResource(R.drawable.seekbar_menu_icon_dark)
            ringPaint.color = 0x40808080
        } else {
            setImageResource(R.drawable.seekbar_menu_icon)
            ringPaint.color = 0x40FFFFFF
        }

        // begin to fade after 2 sec ------------
        postDelayed(fadeRunnable, 2000)
    }

    // hide ring
    private fun scheduleHide() {
        cancelHideTimer()
        // A new touch-down cancels the old timer first, so only the latest press schedules the
        // clear.
        hideTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    ringVisible = false
                    postInvalidate()
                }
            }, 1200)
        }
    }

    private fun cancelHideTimer() {
        hideTimer?.cancel()
        hideTimer = null
    }

    /**
     * Stops the ring timer and makes the deferred callbacks skip this detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached.set(true)
        cancelHideTimer()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width
        val h = height

        if (w <= 0 || h <= 0 || !ringVisible) return

        val effW = w - (paddingLeft + paddingRight)
        val effH = h - (paddingTop + paddingBottom)

        val cx = effW / 2 + paddingLeft
        val cy = effH / 2 + paddingTop
        // Example: a height of 60 with no padding and a 2 px stroke gives a center of 30 and a
        // radius of 30 − 4 = 26.
        val radius = (effH / 2 - ringPaint.strokeWidth * 2).toInt()

        canvas.drawCircle(
            cx.toFloat(),
            cy.toFloat(),
            radius.toFloat(),
            ringPaint
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            ringVisible = true
            invalidate()
            scheduleHide()
        }
        return super.onTouchEvent(event)
    }

    fun setDarkColor(dark: Boolean) {
        // Stored even when the icon is hidden, so resetAutoHide later picks the matching icon and
        // ring color.
        darkMode = dark

        // hidden state, not set background
        if (currentImageResource == R.drawable.circle_menu_transparent) return

        if (dark) {
            setImageResource(R.drawable.seekbar_menu_icon_dark)
            ringPaint.color = 0x40808080
        } else {
            setImageResource(R.drawable.seekbar_menu_icon)
            ringPaint.color = 0x40FFFFFF
        }
    }

    private fun fadeOut() {
        try {
            // Unlike the menu icon, the current image is kept while it fades.
            fadeAnimation =
                AnimationUtils.loadAnimation(context, android.R.anim.fade_out).also {
                    it.setAnimationListener(HideSeekbarAnimationListener(this))
                }
            fadeAnimation?.duration = 2000
            startAnimation(fadeAnimation)
        } catch (e: Exception) {
            LogUtil.e(e)
        }
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        currentImageResource = resId
    }

    class HideSeekbarAnimationListener(
        private val view: CustomSeekbarImageView
    ) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {}

        /**
         * Ends in the transparent image and cancels the pending 6000 ms hide, so the margin is not
         * reset afterwards.
         */
        override fun onAnimationEnd(animation: Animation) {
            try {
                if (!view.detached.get()) {
                    view.setImageResource(R.drawable.circle_menu_transparent)
                    view.removeCallbacks(view.hideRunnable)
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
