/*
 * Draws a circle inside a square framed by two draggable corner handles and turns the circle's
 * on-screen size back into a pixels-per-inch density. setUserDensity and setCoinDiameter both feed
 * updateCircle, which sizes and centres the square from the density and the coin diameter in
 * millimetres. onTouchEvent routes touches to onPointerDown, onPointerMove and onPointerUp, which
 * bind each handle to at most one pointer id. Dragged handles move along the square's diagonal via
 * projectPoint, so the shape stays square. getUserDensity reads the final width back for saving.
 */
package tools.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import org.dalvero.zipperplus7.R;

import org.test.flashtest.util.LogUtil;

/**
 * Shows a resizable circle that the user matches to a real coin to calibrate the screen density.
 */
public class CalibrateCoinView extends View {
	/**
	 * the log tag string
	 */
	private final String logTag = "CalibrateCoinView";
	
    /**
     * the ARGB color of this view's fill
     */
    private int fillColor;

    /**
     * the ARGB color of this view's stroke
     */
    private int strokeColor;

    /**
     * the floating point stroke width of this view's outline
     */
    private float strokeWidth;

    /**
     * the int color of the handle when inactive
     */
    private int handleColor;

    /**
     * the floating point radius of the edge handles when inactive
     */
    private float handleRadius;

    /**
     * the floating point radius of the edge handles when active
     */
    private float activeHandleRadius;

    /**
     * the ARGB color of the edge handles when active
     */
    private int activeHandleColor;

    /**
     * The Paint instance that handles the fill for this view
     */
    private Paint fillPaint;

    /**
     * The Paint instance that handles the outline for this view
     */
    private Paint strokePaint;

    /**
     * The Paint instance that handles the edge handles
     */
    private Paint handlePaint;

    /**
     * The rectangle between the two handles
     */
    private RectF boundsRect;
	
	/**
	 * Radius in pixels from the last updateCircle call; onMeasure also uses it for the preferred
	 * size, and dragging does not change it.
	 */
	private float circleRadius;

    /**
     * The location of the top-left handle
     */
    private PointF topLeftHandle;

    /**
     * The offset between the top-left handle and the location of a device touch
     * while dragging
     */
    private PointF topLeftDragOffset;

    /**
     * The pointer ID of the pointer tracking our top-left handle
     */
    private int topLeftPointerId;

    /**
     * The location of the bottom-right handle
     */
    private PointF bottomRightHandle;

    /**
     * The offset between the bottom-right handle and the location of a device
     * touch while dragging
     */
    private PointF bottomRightDragOffset;

    /**
     * The pointer ID of the pointer tracking our bottom-right handle
     */
    private int bottomRightPointerId;

    /**
     * the pointer ID for when no pointer ID is set
     */
    private int noPointerId = -1;

    /*
     * Some additional constants for layout sizings
     */
    private float coinDiameter;

    /**
     * These sizes are in dp; initFromAttributes converts each into the matching pixel field using
     * the display density.
     */
    private float touchRadiusDp = 40.0f;
    private float touchRadius;
    private float handleMinDistanceDp = 100.0f;
    private float minHandleDistance;
    private float edgeMarginDp = 20.0f;
    private float edgeMargin;

    /**
     * Pixels per inch that the circle is drawn with; the activity sets it before any dragging
     * starts.
     */
    private float userDensity;

    public CalibrateCoinView(Context context) {
        super(context);
        initFromAttributes(null, 0);
    }

    public CalibrateCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(attrs, 0);
    }

    public CalibrateCoinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(attrs, defStyle);
    }

    /**
	 * reset the circle size and position
	 */
	public void updateCircle() {

        // Radius in pixels of a coin of the given diameter in millimeters
        circleRadius = userDensity * coinDiameter / 25.4f * 0.5f;
	    LogUtil.d(logTag, "Computing circle radius: " + Float.toString(circleRadius));
	    
        // Centres the square in the view's current size, using integer division so an odd width
        // rounds down (601 gives 300). With density 320 and a 25.4 mm coin the radius is 160 px,
        // so in a 600×800 view the handles go to (140,240) and (460,560).
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;

        topLeftHandle.set(centerX - circleRadius, centerY - circleRadius);
        bottomRightHandle.set(centerX + circleRadius, centerY + circleRadius);

		// boundsRect must be refreshed whenever a handle moves, since onDraw draws the outline
		// from it rather than from the handles.
		updateBounds();
        
        // Repaint
        invalidate();
    }

    /**
     * Handles an event that a pointer managed by this class has been
     * lifted.
     *
     * @param event the touch event
     */
    public boolean onPointerUp(MotionEvent event) {
        boolean handled = false;
        int index = event.getActionIndex();
        // Only the pointer that changed state is checked; releasing it frees whichever handle it
        // held so that a new touch can take that handle.
        int pointerId = event.getPointerId(index);

        if (topLeftPointerId == pointerId) {
            handled = true;
            topLeftPointerId = noPointerId;

            invalidate();
        }

        if (bottomRightPointerId == pointerId) {
            handled = true;
            bottomRightPointerId = noPointerId;

            invalidate();
        }

        return handled;
    }

    /**
     * Handles an event that a pointer managed by this class has moved.
     *
     * @param event the touch event
     */
    public boolean onPointerMove(MotionEvent event) {
        boolean handled = false;
        int pointerCount = event.getPointerCount();

        // Every pointer is visited because one move event carries positions for all of them, so
        // two fingers can drag both handles at once.
        for (int i = 0; i < pointerCount; ++i) {
            int pointerId = event.getPointerId(i);
            PointF pointer = new PointF(event.getX(i), event.getY(i));

            if (topLeftPointerId == pointerId) {
                handled = true;
                setTopLeftHandlePosition(pointer);

                invalidate();

            }

            if (bottomRightPointerId == pointerId) {
                handled = true;
                setBottomRightHandlePosition(pointer);

                invalidate();

            }
        }

        return handled;
    }

    /**
     * Projects pointB onto the line through pointA along direction.
     */
    public PointF projectPoint(PointF direction, PointF pointA, PointF pointB) {
        double length = Math.sqrt(direction.x * direction.x + direction.y * direction.y);
        // s is the signed length of (pointB − pointA) along direction; dividing by length again
        // below turns it into a point on the line. Example: direction (3,4), pointA (0,0) and
        // pointB (10,0) give length 5, s 6 and the result (3.6, 4.8).
        double s = ((pointB.x - pointA.x) * direction.x + (pointB.y - pointA.y) * direction.y) / length;

        float projectedX = (float) (pointA.x + direction.x * s / length);
        float projectedY = (float) (pointA.y + direction.y * s / length);

        return new PointF(projectedX, projectedY);
    }

    /**
     * Handles an event that a pointer managed by this class is registering. If
     * it is within the correct radius, it begins to be dragged around.
     *
     * @param event the touch event
     */
    public boolean onPointerDown(MotionEvent event) {
        boolean handled = false;
        int pointerId = event.getPointerId(event.getActionIndex());

        // check if it's too far away from any handle
        int pointerIdx = event.getActionIndex();
        // Both vectors are the touch position relative to each handle; their length decides
        // whether a handle is in reach, and the stored offset keeps the handle from jumping to the
        // finger when dragging begins.
        PointF pointer = new PointF(event.getX(pointerIdx) - topLeftHandle.x, event.getY(pointerIdx) -
                topLeftHandle.y);
        PointF pointer2 = new PointF(event.getX(pointerIdx) - bottomRightHandle.x, event.getY(pointerIdx) -
                bottomRightHandle.y);
        LogUtil.d(logTag, "Registering pointer ID: " + pointerId);
        // only take a handle that is not already being managed
        if (pointer.length() < touchRadius && topLeftPointerId == noPointerId) {
            handled = true;
            topLeftPointerId = pointerId;
            topLeftDragOffset = pointer;

            invalidate();
        } else if (!(pointer2.length() >= touchRadius) && bottomRightPointerId == noPointerId) {
            // The top-left handle wins when a touch is within reach of both; this branch runs only
            // when that first test fails, and it accepts a distance under touchRadius just as the
            // first test does.
            handled = true;
            bottomRightPointerId = pointerId;
            bottomRightDragOffset = pointer2;

            invalidate();
        }
        // Returning false for an ACTION_DOWN means the view receives no further events from that
        // gesture.
        return handled;
    }

    public void updateBounds() {
        boundsRect.set(topLeftHandle.x, topLeftHandle.y, bottomRightHandle.x, bottomRightHandle.y);
    }

    public float getUserDensity() {
        // Inverts updateCircle: width in pixels over diameter in millimetres gives pixels per
        // millimetre, and times 25.4 gives pixels per inch. With handles 320 px apart and a 25.4
        // mm coin the result is 320; only the horizontal span is used.
        float density = (Math.abs(bottomRightHandle.x - topLeftHandle.x) / coinDiameter) * 25.4f;
        return density;
    }

    private void initFromAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CalibrateCoinView, defStyle, 0);

        // Each index is a position in AppStyleables.CalibrateCoinView; an absent attribute keeps
        // the field's current value, which during construction is still the Java default of 0.
        fillColor = a.getColor(
                2,
                fillColor);
        strokeColor = a.getColor(
                0,
                strokeColor);
        strokeWidth = a.getFloat(
                1,
                strokeWidth);
        handleRadius = a.getDimension(
                4,
                handleRadius);
        activeHandleRadius = a.getDimension(
                6,
                activeHandleRadius);
        handleColor = a.getColor(
                3,
                handleColor);
        activeHandleColor = a.getColor(
                5,
                activeHandleColor);
        a.recycle();

        // Set up a default Paint object
        fillPaint = new Paint();
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint = new Paint();
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The square is outlined in dashes 10 px long with 20 px gaps.
        strokePaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 20.0f}, 0.0f));
        handlePaint = new Paint();
        handlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        boundsRect = new RectF();

        topLeftHandle = new PointF();
        topLeftDragOffset = new PointF();
        // noPointerId is already -1 here because field initializers run before the constructor
        // body calls this method.
        topLeftPointerId = noPointerId;
        bottomRightHandle = new PointF();
        bottomRightDragOffset = new PointF();
        bottomRightPointerId = noPointerId;

        // Converts dp to pixels: on a display with density 2.0, touchRadius becomes 80 px,
        // minHandleDistance 200 px and edgeMargin 40 px.
        touchRadius = touchRadiusDp * getContext().getResources().getDisplayMetrics().density;
        minHandleDistance = handleMinDistanceDp * getContext().getResources().getDisplayMetrics().density;
        edgeMargin = edgeMarginDp * getContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the background
        canvas.drawARGB(255, 245, 245, 245);

        // Draw the interior shape
        float radius = (bottomRightHandle.x - topLeftHandle.x) * 0.5f;
        float centerX = (bottomRightHandle.x + topLeftHandle.x) * 0.5f;
        float centerY = (bottomRightHandle.y + topLeftHandle.y) * 0.5f;

        // The radius comes from the horizontal span only, so the circle fits the square's width
        // and sits at its centre.
        canvas.drawCircle(centerX, centerY, radius, fillPaint);

		canvas.drawRect(boundsRect, strokePaint);

		// Draw the handles last so they're drawn over top of everything else
		float topLeftHandleRadius;
		// A handle held by a pointer is drawn in the active colour and radius, as feedback while
		// it is being dragged.
		if (topLeftPointerId == noPointerId) {
			handlePaint.setColor(handleColor);
			topLeftHandleRadius = handleRadius;
		} else {
			handlePaint.setColor(activeHandleColor);
			topLeftHandleRadius = activeHandleRadius;
		}
		canvas.drawCircle(
				topLeftHandle.x, topLeftHandle.y, topLeftHandleRadius, handlePaint);

		float bottomRightHandleRadius;
		if (bottomRightPointerId == noPointerId) {
			handlePaint.setColor(handleColor);
			bottomRightHandleRadius = handleRadius;
		} else {
			handlePaint.setColor(activeHandleColor);
			bottomRightHandleRadius = activeHandleRadius;
		}
		canvas.drawCircle(
				bottomRightHandle.x, bottomRightHandle.y, bottomRightHandleRadius, handlePaint);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The preferred size is the circle's diameter, and it applies only when the parent does
        // not dictate an exact size.
        int desiredWidth = Math.round(circleRadius * 2.0f);
        int desiredHeight = Math.round(circleRadius * 2.0f);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
	    LogUtil.d(logTag, "Setting width and height to: " + Integer.toString(width) + " " + Integer.toString(height));
	    
        setMeasuredDimension(width, height);
    }
     
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer-index bits, so down and up events from secondary
        // fingers match the cases below.
        final int action = MotionEventCompat.getActionMasked(ev);
        LogUtil.d(logTag, "Event!");

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                LogUtil.d(logTag, "Move");
                return onPointerMove(ev);
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                LogUtil.d(logTag, "Something Down");
                return onPointerDown(ev);
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                LogUtil.d(logTag, "Something up");
                return onPointerUp(ev);
            // A cancelled gesture frees both handles, whichever pointers held them.
            case MotionEvent.ACTION_CANCEL:
                LogUtil.d(logTag, "Something up");
                topLeftPointerId = noPointerId;
                bottomRightPointerId = noPointerId;
                invalidate();
                return true;
        }

        return false;
    }

    public void setBottomRightHandlePosition(PointF pointer) {
        // The vector points from bottom-right to top-left, so the handle slides only along the
        // current diagonal; the target subtracts the stored drag offset so the handle follows the
        // finger without jumping.
        PointF vector = new PointF(topLeftHandle.x - bottomRightHandle.x, topLeftHandle.y -
                bottomRightHandle.y);
        PointF source = new PointF(bottomRightHandle.x, bottomRightHandle.y);
        PointF target = new PointF(pointer.x - bottomRightDragOffset.x, pointer.y -
                bottomRightDragOffset.y);
        PointF projectedPoint = projectPoint(vector, source, target);

        // The bottom-right corner must stay edgeMargin inside the right and bottom edges, measured
        // in the view's own coordinates; a move that crosses either limit is dropped whole, leaving the
        // handle where it was rather than clamping it.
        float edgeMinY = getHeight() - edgeMargin;

        // Clamp value to view while correcting for touch offset
        if (projectedPoint.x > (getWidth() - edgeMargin) || projectedPoint.y >
        edgeMinY) {
            return;
        }

        // Ensure that handles won't pass one another
        if (projectedPoint.x - topLeftHandle.x < minHandleDistance ||
                projectedPoint.y - topLeftHandle.y < minHandleDistance) {
            return;
        }

        // Reached only when the move stays inside the margins and keeps both axes at least
        // minHandleDistance from the other handle; the new PointF replaces the old object rather
        // than mutating it.
        bottomRightHandle = projectedPoint;

        updateBounds();
    }

    public void setCoinDiameter(float coinSize) {
	    LogUtil.d(logTag, "Setting coin diameter: " + Float.toString(coinSize));
	    coinDiameter = coinSize;
        // Recomputes the circle from the new diameter and the current density, discarding any size
        // the user dragged to.
        updateCircle();
    }

    public void setTopLeftHandlePosition(PointF pointer) {
        PointF vector = new PointF(topLeftHandle.x - bottomRightHandle.x, topLeftHandle.y -
                bottomRightHandle.y);
        PointF source = new PointF(topLeftHandle.x, topLeftHandle.y);
        PointF target = new PointF(pointer.x - topLeftDragOffset.x, pointer.y - topLeftDragOffset.y);

        PointF projectedPoint = projectPoint(vector, source, target);

        // Clamp value to view while correcting for touch offset
        float edgeMinY = edgeMargin;
        // Mirrors the bottom-right check: the top-left corner must stay edgeMargin inside the left
        // and top edges, or the move is ignored.
        if (projectedPoint.x < edgeMargin || projectedPoint.y < edgeMinY) {
            return;
        }

        // Ensure that handles won't pass one another
        if (bottomRightHandle.x - projectedPoint.x < minHandleDistance ||
                bottomRightHandle.y - projectedPoint.y < minHandleDistance) {
            return;
        }

        topLeftHandle = projectedPoint;

        updateBounds();
    }

    public void setUserDensity(float density) {
	    LogUtil.d(logTag, "Setting user density: " + Float.toString(density));
	    userDensity = density;
        // Like setCoinDiameter, this resets the circle and undoes any dragging already done.
        updateCircle();
    }
}
