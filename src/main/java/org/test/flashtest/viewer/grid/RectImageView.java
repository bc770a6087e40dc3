/*
 * Square grid cell that draws its image with a thin white frame. onMeasure copies the measured
 * width into the height. onDraw paints the image and then the frame. Detaching from the window
 * clears the bitmap. The public detached flag is reset on every attach, so other code can tell
 * whether the view is currently off the window.
 */
package org.test.flashtest.viewer.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicBoolean;

public class RectImageView extends ImageView {
	/**
	 * Shared by every instance and configured once in the static block below.
	 */
	private final static Paint borderPaint = new Paint();
    static {
    	borderPaint.setColor(Color.WHITE);
    	borderPaint.setStyle(Paint.Style.STROKE);
    	borderPaint.setStrokeWidth(2f);
    }

    private final Rect bounds = new Rect();
	private int viewWidth = 0;
	private int viewHeight = 0;
	public AtomicBoolean detached = new AtomicBoolean(false);

	public RectImageView(Context context) {
		super(context);
	}

	public RectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RectImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached.set(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (detached.get() == false) {
			detached.set(true);
			setImageBitmap(null);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Drawing a recycled bitmap raises an exception, so a recycled bitmap skips the whole
		// draw, frame included.
		Drawable drawable = super.getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null &&
					bitmapDrawable.getBitmap().isRecycled()) {
				return;
			}
		}
		super.onDraw(canvas);
		viewWidth = getWidth();
		viewHeight = getHeight();
		if ((viewWidth == 0) || (viewHeight == 0)) {
			return;
		}
		bounds.set(0, 0, viewWidth, viewHeight);
		// The 2 px stroke is centred on the path, so the 1 px inset keeps the whole line inside
		// the view; for a 100 x 100 view the rectangle runs from 1 to 99.
		canvas.drawRect(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1, borderPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Height always follows width: a cell measured 120 px wide becomes 120 x 120, whatever
		// height was offered.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		invalidate();
	}

}
