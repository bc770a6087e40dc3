/*
 * An image button that fires a delete callback once on touch-down, then repeats it while held. The
 * first repeat comes after 500 ms, and the interval shrinks from 150 ms down to 50 ms. All timing
 * runs through one Runnable posted on a main-looper Handler. The repeating flag and
 * removeCallbacks stop it on release, cancel or detach. Every delete also gives a key-tap haptic.
 */
package org.test.flashtest.calc.custom

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageButton

class DeleteButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    private var repeating = false
    private val handler = Handler(Looper.getMainLooper())
    private var repeatDelay = 150

    private val repeatRunnable = object : Runnable {
        override fun run() {
            // Checked before every repeat, so a run that comes after a stop neither deletes nor
            // re-posts.
            if (repeating) {
                notifyDelete()
                // Gradually speed up repetition
                if (repeatDelay > 50) {
                    // Each repeat shortens the interval by 10 ms (150, 140, …), reaching 50 ms
                    // after ten repeats and staying there.
                    repeatDelay -= 10
                    if (repeatDelay < 50) repeatDelay = 50
                }
                handler.postDelayed(this, repeatDelay.toLong())
            }
        }
    }

    private var deleteListener: DeleteListener? = null

    interface DeleteListener {
        fun onDelete()
        fun onPress()
        fun onRelease()
    }

    init {
        setupTouchListener()
    }

    fun setOnDeleteListener(listener: DeleteListener?) {
        deleteListener = listener
    }

    private fun setupTouchListener() {
        // Consuming DOWN makes UP and CANCEL arrive here. Because this listener consumes them, the
        // view's own click handling never runs.
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startRepeat()
                    true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    stopRepeat()
                    true
                }

                else -> false
            }
        }
    }

    private fun startRepeat() {
        // Handle initial press
        notifyDelete()
        deleteListener?.onPress()
        repeating = true
        repeatDelay = 150
        handler.postDelayed(repeatRunnable, 500) // Start repeating after 500ms delay
        isPressed = true // Visual feedback
    }

    private fun stopRepeat() {
        cancelRepeat()
        deleteListener?.onRelease()
        isPressed = false
    }

    /**
     * Resets the delay, so the next press starts again at 150 ms.
     */
    private fun cancelRepeat() {
        repeating = false
        repeatDelay = 150
        handler.removeCallbacks(repeatRunnable)
    }

    private fun notifyDelete() {
        deleteListener?.onDelete()
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) // Add haptic feedback
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops pending repeats, so no deletes fire for a view that is no longer attached.
        cancelRepeat()
        handler.removeCallbacksAndMessages(null) // Clean up all callbacks
    }
}
