/*
 * A floating menu icon that shows its full image, fades out and ends transparent, and can slide
 * vertically to a new top margin inside a RelativeLayout. resetAutoHide posts fadeRunnable at 2000
 * ms and hideRunnable at 6000 ms. fadeOut runs a 2000 ms fade whose listener sets the transparent
 * image and drops the pending hideRunnable, so that runnable acts only if the fade has not ended
 * by then. A touch draws a ring around the icon that a Timer clears 1200 ms later. The detached
 * flag stops layout and image changes once the view leaves the window.
 */
package org.test.flashtest.viewer.text.LongText.control

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import org.dalvero.zipperplus7.R
import org.test.flashtest.util.LogUtil
import org.test.flashtest.util.ScreenUtil

class CustomHiddenMenuImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private var slideAnimation: Animation? = null
    private var fadeAnimation: Animation? = null
    /**
     * Margin the last slide aimed at; applyTransparentState reapplies it when the icon is hidden.
     */
    private var targetTopMargin = 0
    private val hideRunnable: Runnable
    private val fadeRunnable: Runnable
    /**
     * Last resource passed to setImageResource, kept so setDarkColor can tell whether the icon is
     * transparent.
     */
    private var currentImageResource = 0
    private lateinit var ringPaint: Paint
    private lateinit var bitmapPaint: Paint
    private var hideTimer: Timer? = null
    /**
     * Set on touch-down and cleared by the timer; onDraw paints the ring only while it is true.
     */
    private var ringVisible = false
    private var darkMode = false
    /**
     * Set once on detach and never cleared; every deferred callback checks it before touching
     * layout or image.
     */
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

        hideRunnable = Runnable { applyTransparentState() }
        fadeRunnable = Runnable { fadeOut() }

        // Starts the show-then-fade cycle as soon as the view is built.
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

    fun slideToMargin(prevTopMargin: Int) {
        // Stops any running slide or fade and clears their listeners so those animations no longer
        // report back to this view.
        clearAnimation()
        animation = null

        try {
            with(slideAnimation) { this?.cancel() }
            slideAnimation?.setAnimationListener(null)

            with(fadeAnimation) { this?.cancel() }
            fadeAnimation?.setAnimationListener(null)
        } catch (e: Exception) {
            LogUtil.e(e)
        }

        if (layoutParams !is RelativeLayout.LayoutParams) return

        targetTopMargin = prevTopMargin
        // Restarting the cycle shows the full icon again before the next fade.
        resetAutoHide()

        try {
            val startMargin =
                (layoutParams as RelativeLayout.LayoutParams).topMargin
            // Example: moving from topMargin 100 to 300 gives a delta of 200, so at
            // interpolatedTime 0.5 the margin is 200. onAnimationEnd then writes prevTopMargin
            // directly.
            val delta = prevTopMargin - startMargin

            slideAnimation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    try {
                        if (!detached.get()) {
                            val lp =
                                layoutParams as RelativeLayout.LayoutParams
                            lp.topMargin =
                                (startMargin + delta * interpolatedTime).toInt()
                            layoutParams = lp
                        }
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                }
            }.also {
                it.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        try {
                            if (!detached.get()) {
                                val lp =
                                    layoutParams as RelativeLayout.LayoutParams
                                lp.topMargin = prevTopMargin
                                layoutParams = lp
                            }
                        } catch (e: Exception) {
                            LogUtil.e(e)
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }

            with(slideAnimation) {
                this?.duration = 1000
            }

            startAnimation(slideAnimation)

        } catch (e: Exception) {
            // If building or starting the animation fails, the margin jumps straight to the
            // target.
            LogUtil.e(e)
            try {
                val lp = layoutParams as RelativeLayout.LayoutParams
                lp.topMargin = prevTopMargin
                layoutParams = lp
            } catch (e1: Exception) {
                LogUtil.e(e1)
            }
        }
    }

    private fun resetAutoHide() {
        // Removing both tasks first keeps repeated calls from stacking extra fades or hides.
        removeCallbacks(fadeRunnable)
        removeCallbacks(hideRunnable)

        postDelayed(hideRunnable, 6000)

        if (darkMode)
            setImageResource(R.drawable.circle_menu_text_icon_dark)
        else
            setImageResource(R.drawable.circle_menu_text_icon)

        postDelayed(fadeRunnable, 2000)
    }

    private fun scheduleHide() {
        cancelHideTimer()
        // Each touch-down cancels the previous timer, so the ring clears 1200 ms after the last
        // press. The task runs on the timer's own thread, so it uses postInvalidate.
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
     * Cancels the ring timer so its thread does not outlive the view.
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

        // Example: a height of 48 with padding 4 top and bottom gives effH 40. With a 3 px stroke
        // the radius is 20 − 6 = 14, which keeps the ring inside the padded area.
        val radius =
            (effH / 2
                    - ringPaint.strokeWidth * 2).toInt()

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
        darkMode = dark
        ringPaint.color = if (dark) 0x40808080 else 0x40FFFFFF

        // While the icon is transparent, only darkMode and the ring color are updated; the next
        // resetAutoHide uses darkMode to pick the icon.
        if (currentImageResource == R.drawable.circle_menu_transparent) return

        if (dark) {
            setImageResource(R.drawable.circle_menu_text_icon_dark)
            ringPaint.color = 0x40808080
        } else {
            setImageResource(R.drawable.circle_menu_text_icon)
            ringPaint.color = 0x40FFFFFF
        }
    }

    private fun fadeOut() {
        try {
            // Switches to the plain menu icon before the fade starts.
            setImageResource(R.drawable.circle_menu_icon)

            fadeAnimation =
                AnimationUtils.loadAnimation(context, android.R.anim.fade_out).also {
                    it.setAnimationListener(HideMenuAnimationListener(this))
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

    /**
     * Nested so it can read the view's private detached flag and hideRunnable.
     */
    class HideMenuAnimationListener(
        private val view: CustomHiddenMenuImageView
    ) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            try {
                if (!view.detached.get()) {
                    view.setImageResource(R.drawable.circle_menu_transparent)
                    // Cancels the 6000 ms hide, so the margin is not reset after the fade has
                    // finished.
                    view.removeCallbacks(view.hideRunnable)
                }
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
