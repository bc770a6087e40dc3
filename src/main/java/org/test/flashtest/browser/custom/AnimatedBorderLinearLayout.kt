/*
 * Draws a rounded border around a LinearLayout, visible only while a rotating highlight animation
 * runs. A ValueAnimator moves angle from 0 to 360 and asks for a redraw on each frame. onDraw
 * reads angle and the animating flag to paint a solid border, then a rotated sweep-gradient arc on
 * top of it. Window attach and detach, and visibility changes, start and stop the animator, while
 * onSizeChanged keeps the border rectangle fitted to the view.
 */
package org.test.flashtest.browser.custom

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import org.dalvero.zipperplus7.R
import org.test.flashtest.util.kotlin.dpToPx

class AnimatedBorderLinearLayout : LinearLayout {

	private val borderPaint: Paint by lazy { createBorderPaint() }
	private val borderWidth: Float by lazy { defaultBorderWidth() }
	private val cornerRadius: Float by lazy { defaultCornerRadius() }
	private var borderColor = Color.parseColor("#BDBDBD")
	private var highlightColor = Color.parseColor("#424242")
	private val borderRect = RectF()

	/**
	 * Rotation in degrees, written by the animator's update listener and read by onDraw.
	 */
	private var angle = 0f
	/**
	 * Set when the animation starts and cleared on end or cancel; onDraw paints no border while
	 * this is false, so the border disappears once a run finishes.
	 */
	private var animating = false
	private var animator: ValueAnimator? = null

	constructor (context: Context) : this(context, null, 0)

	constructor (context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

	constructor (context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

		if (null != attrs) {
			val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AnimatedBorderLinearLayout, defStyle, 0)
			// styleable index 1: border color, index 0: highlight color
			borderColor = typedArray.getColor(1, borderColor)
			highlightColor = typedArray.getColor(0, highlightColor)
			typedArray.recycle()
		}
		// LinearLayout skips onDraw by default, so without this the border would never be painted.
		setWillNotDraw(false)
		initAnimator()
	}

	companion object {
		private fun defaultBorderWidth(): Float = 1f.dpToPx()

		private fun defaultCornerRadius(): Float = 4f.dpToPx()

		private fun createBorderPaint(): Paint =
			Paint(Paint.ANTI_ALIAS_FLAG).apply {
				style = Paint.Style.STROKE
				strokeWidth = 1f.dpToPx()
			}
	}

	/**
	 * 애니메이션 초기화 함수
	 */
	private fun initAnimator() {
		animator = ValueAnimator.ofFloat(0f, 360f).apply {
			duration = 3000
			// One repeat means the sweep plays twice, about 6000 ms in all, before onAnimationEnd
			// hides the border.
			repeatCount = 1
			interpolator = LinearInterpolator()
			addUpdateListener {
				angle = it.animatedValue as Float
				invalidate()
			}
			addListener(object : Animator.AnimatorListener {
				override fun onAnimationStart(animator: Animator) {
					animating = true
				}

				override fun onAnimationEnd(animator: Animator) {
					animating = false
					invalidate()
				}

				override fun onAnimationCancel(animator: Animator) {
					animating = false
					invalidate()
				}

				override fun onAnimationRepeat(animation: Animator) {
				}
			})
		}
	}

	fun startAnimation() {
		// Cancelling first means every call restarts the sweep from 0 degrees instead of being
		// ignored while a run is in progress.
		stopAnimation()
		animator?.takeIf { !it.isRunning }?.start()
	}

	fun stopAnimation() {
		animator?.takeIf { it.isRunning }?.cancel()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		if (visibility == View.VISIBLE) {
			startAnimation()
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		stopAnimation()
	}

	override fun onDraw(canvas: Canvas) {
		if (0 == width || 0 == height) {
			super.onDraw(canvas)
			return
		}

		if (animating) {
			// 실제 요청될 border 색상
			borderPaint.shader = null
			borderPaint.color = borderColor
			canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)

			// 애니메이션 되는 border 색상
			val colors = intArrayOf(Color.TRANSPARENT, highlightColor, Color.TRANSPARENT)
			val positions = floatArrayOf(0f, 0.5f, 1f)
			val shader = SweepGradient(width / 2f, height / 2f, colors, positions)
			val matrix = Matrix()
			// Rotating about the view centre moves the single opaque arc around the border, one
			// full lap per 3000 ms.
			matrix.postRotate(angle, width / 2f, height / 2f)
			shader.setLocalMatrix(matrix)
			borderPaint.shader = shader
			canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
		}
		// Children are drawn after onDraw, so they cover the border wherever they overlap it.
		super.onDraw(canvas)
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		// Insetting by half the stroke keeps the whole stroke inside the view; a 2 px width gives
		// the rect (1, 1, w - 1, h - 1).
		borderRect.set(
				borderWidth / 2,
				borderWidth / 2,
				w - borderWidth / 2,
				h - borderWidth / 2
		)
	}

	override fun setVisibility(visibility: Int) {
		super.setVisibility(visibility)
		when (visibility) {
			View.VISIBLE -> {
				startAnimation()
			}

			View.GONE, View.INVISIBLE -> {
				stopAnimation()
			}
		}
	}
}
