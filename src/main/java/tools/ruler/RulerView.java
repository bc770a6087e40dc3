/*
 * Draws an on-screen ruler along the top and left edges, with two draggable guidelines whose
 * distances from the zero corner are shown as measured lengths on round handles at the bottom and
 * right edges. Touch events flow from onTouchEvent into pressPointer, dragGuides and
 * releasePointer. These bind pointer ids to guidelines and move leftGuideX and topGuideY through
 * the clamping setters. Every change invalidates the view, and onDraw rebuilds the ticks, labels
 * and handles from those positions, the units string and the density. Callers must set a positive
 * density with setDensityPreference and a units value with setUnits before the first draw, because
 * density starts at zero and units start empty.
 */
package tools.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import org.dalvero.zipperplus7.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.test.flashtest.util.LogUtil;

/**
 * Extends View directly and does all its drawing in onDraw; the laid-out size is never consulted,
 * since viewWidth and viewHeight come from the display metrics.
 */
public class RulerView extends View {

	/** Density of inches on X-axis */
	private float densityX;
	/** Density of inches on Y-axis */
	private float densityY;

	/** Left guideline's position on the X-axis */
	private float leftGuideX;

	/** Text color of the numbers */
	private int textColor = Color.BLUE;
	/** Text color of the labels (on the guideline) */
	private int labelColor = Color.BLACK;
	/** Text color of the fractions on the labels (on the guideline) */
	private int fractionColor = Color.RED;
	/** Text color of the units on the labels (on the guideline) and of the fraction marks on the axes */
	private int unitColor = Color.BLACK;
	/** Text size used for numbers and labels. */
	private float textSize;
	/** Tick color. */
	private int tickColor = Color.BLACK;
	/** Length of every <b>mm</b> tick. */
	private float mmTickLength;
	/** Length of every <b>half cm</b> tick. */
	private float halfCmTickLength;
	/** Length of every <b>cm</b> tick. */
	private float cmTickLength;
	/** Length of every <b>1/16</b> tick. */
	private float sixteenthTickLength;
	/** Length of every <b>1/8</b> tick. */
	private float eighthTickLength;
	/** Length of every <b>1/4</b> tick. */
	private float quarterTickLength;
	/** Length of every <b>half inch</b> tick. */
	private float halfTickLength;
	/** Length of every <b>inch</b> tick. */
	private float inchTickLength;
	/** The radius of x-tab circle. */
	private float xHandleRadius;
	/** The radius of y-tab circle. */
	private float yHandleRadius;
	/** Stroke color of the handles. */
	private int handleStrokeColor = Color.BLUE;
	/** Fill color of the handles when idle. */
	private int idleHandleColor = Color.WHITE;
	/** Fill color of the handles when the left or top guidelines are being dragged. */
	private int activeHandleColor = Color.WHITE;

	/** Guidelines' colour */
	private int guideColor = Color.GRAY;
	/** Distance from a guideline within which a touch grabs it (40dp in pixels). */
	private float touchSlop;
	/** Top guideline's position on the Y-axis */
	private float topGuideY;
	/** The color of the ruler's background. */
	private int backgroundColor;
	/** The stroke width of a guideline that is not being dragged. */
	private float activeGuideStrokeWidth;
	/** The stroke width of a guideline that is being dragged. */
	private float inactiveGuideStrokeWidth;
	/** The horizontal offset between the pointer and the left guideline when the drag started. */
	private float xTouchOffset;
	/** The vertical offset between the pointer and the top guideline when the drag started. */
	private float yTouchOffset;
	/** Guidelines' paint */
	private Paint guidePaint;
	/** Tick paint */
	private Paint tickPaint;
	/** Paint used for the background behind the zero in the upper left corner */
	private Paint zeroBackgroundPaint;
	/** Paint used for drawing the "0" in the upper left corner */
	private Paint zeroPaint;
	/** Paint used for the measured length labels on the handles */
	private Paint labelPaint;
	/** Paint used for displaying fractions */
	private TextPaint fractionPaint;
	/** Paint used for drawing the tick labels */
	private TextPaint tickLabelPaint;
	/** Paint used for drawing the units (in or cm) */
	private TextPaint unitPaint;
	/** Paint used for drawing the x-handle and the y-handle. */
	private Paint handlePaint;
	/** Ids of the pointers dragging the top and left guidelines; noPointer if none. */
	private int yPointerId, xPointerId;
	/** The id value meaning that no pointer is associated with a guideline. */
	private int noPointer = -1;
	/**
	 * Recognised values are cm, mm and anything containing in; in-frac also switches the handle
	 * labels to a whole number plus a fraction. initialize replaces this starting value with an
	 * empty string, so setUnits decides the units.
	 */
	private String units = "in-frac";
	private int unitScale;

	/**
	 * These flags are compared against the exact string "true" in onDraw and are set through
	 * setSubdivisions.
	 */
	private String showHalves = "true";
	private String showQuarters = "true";
	private String showEighths = "true";

	/**
	 * Display size in pixels, assigned once in initialize; it bounds the guide positions and sets
	 * the drawn extent of the ruler, the guidelines and the handle edges.
	 */
	private int viewWidth;
	private int viewHeight;

	/**
	 * All three constructors hand their arguments to initialize, which reads the styled attributes
	 * and builds every Paint, so each Paint field is non-null once construction ends.
	 */
	public RulerView(final Context context) {
		super(context);
		initialize(context, null, 0);
	}

	public RulerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0);
	}

	public RulerView(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs, defStyle);
	}

	/**
	 * Finds the greatest common divisor of two numbers. Recursive function.
	 * 
	 * @param a
	 *            First number
	 * @param b
	 *            Second number
	 * @return The greatest common divisor of a and b
	 */
	public static int gcd(final int a, final int b) {
		// Euclid's algorithm: gcd(32, 12) calls gcd(12, 8), then gcd(8, 4), then gcd(4, 0), and
		// returns 4. When b is 0 it returns a, so gcd(32, 0) is 32, which lets toFraction turn a
		// zero numerator into 0/1.
		return (b == 0) ? a : gcd(b, a % b);
	}

	/**
	 * Initializer method, called from the class' constructors.
	 */
	private void initialize(final Context context, final AttributeSet attrs,
			final int defStyle) {

		// Retrieve the values of the XML attributes and assign them.
		final TypedArray typedArray = getContext().obtainStyledAttributes(
				attrs, R.styleable.RulerView, defStyle, 0);
		// Attributes are read by index from R.styleable.RulerView, and each default is the
		// field's current value. An unset colour therefore keeps its initializer, an unset
		// dimension stays 0, and a textSize of 0 leaves every text paint at size 0.
		textColor = typedArray.getColor(17, textColor);
		textSize = typedArray.getDimension(18, textSize);
		tickColor = typedArray.getColor(16, tickColor);
		mmTickLength = typedArray.getDimension(10, mmTickLength);
		halfCmTickLength = typedArray.getDimension(9, halfCmTickLength);
		cmTickLength = typedArray.getDimension(8, cmTickLength);
		sixteenthTickLength = typedArray.getDimension(15, sixteenthTickLength);
		eighthTickLength = typedArray.getDimension(13, eighthTickLength);
		quarterTickLength = typedArray.getDimension(12, quarterTickLength);
		halfTickLength = typedArray.getDimension(11, halfTickLength);
		inchTickLength = typedArray.getDimension(14, inchTickLength);
		labelColor = typedArray.getColor(7, labelColor);
		fractionColor = typedArray.getColor(0, fractionColor);
		unitColor = typedArray.getColor(19, unitColor);
		guideColor = typedArray.getColor(3, guideColor);
		handleStrokeColor = typedArray.getColor(5, handleStrokeColor);
		activeHandleColor = typedArray.getColor(6, activeHandleColor);
		idleHandleColor = typedArray.getColor(4, idleHandleColor);
		activeGuideStrokeWidth = typedArray.getDimension(1,
				activeGuideStrokeWidth);
		inactiveGuideStrokeWidth = typedArray.getDimension(2,
				inactiveGuideStrokeWidth);
		// The array is recycled only after the last read; a TypedArray must not be read once it
		// has been recycled.
		typedArray.recycle();

		// Without a ColorDrawable background the colour keeps its default. The colour is captured
		// once here and later fills the box behind the zero, so a background changed afterwards
		// does not reach that box.
		if (getBackground() instanceof ColorDrawable) {
			backgroundColor = ((ColorDrawable) getBackground()).getColor();
		}

		// None of the unit checks match an empty string, so measured lengths read 0 and onDraw
		// leaves runsForStep at 0 until setUnits is called; setUnits must therefore precede the
		// first draw.
		units = new String();
		yPointerId = xPointerId = noPointer;

		// Start with both guidelines in the middle of the screen
		viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		viewHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		// Both sizes must be assigned before these setters run, since the setters clamp to
		// viewWidth and viewHeight. On a 1080 x 1920 display the guides start at 540 and 960.
		setLeftGuideX((float) (viewWidth - (viewWidth * 0.5f)));
		setTopGuideY((float) (viewHeight - (viewHeight * 0.5f)));

		// Convert the touchSlop value (40dp) to pixels
		touchSlop = 40 * getContext().getResources().getDisplayMetrics().density;

		tickLabelPaint = new TextPaint();
		tickLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		tickLabelPaint.setTextAlign(Paint.Align.CENTER);
		tickLabelPaint.setColor(textColor);
		tickLabelPaint.setTextSize(textSize);
		guidePaint = new Paint();
		guidePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		guidePaint.setColor(guideColor);
		tickPaint = new Paint();
		tickPaint.setColor(tickColor);
		tickPaint.setStrokeWidth(1);
		// The zero's backdrop uses the captured background colour, so it hides whatever ruler
		// marks fall behind the corner label.
		zeroBackgroundPaint = new Paint();
		zeroBackgroundPaint.setColor(backgroundColor);
		zeroPaint = new Paint();
		zeroPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		zeroPaint.setColor(textColor);
		zeroPaint.setTextSize(textSize * 1.1f);
		labelPaint = new Paint();
		labelPaint.setTextSize(textSize * 0.9f);
		labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(labelColor);
		// fractionPaint and unitPaint take their sizes from labelPaint, so labelPaint must be
		// sized first. With a textSize of 40, the zero is 44, labels are 36, fractions 18 and
		// units 27 pixels.
		fractionPaint = new TextPaint();
		fractionPaint.setTextSize(labelPaint.getTextSize() * 0.5f);
		fractionPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		fractionPaint.setColor(fractionColor);
		unitPaint = new TextPaint();
		unitPaint.setTextSize(labelPaint.getTextSize() * 0.75f);
		unitPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		unitPaint.setColor(unitColor);
		handlePaint = new Paint();
		// onDraw replaces this stroke width and the colour on every draw, according to whether a
		// guide is being dragged.
		handlePaint.setStrokeWidth(activeGuideStrokeWidth);
		handlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Adjusts the paint's text size step by step until the fraction of the given
	 * value is about as wide as the target width (at most 50 steps).
	 * @param length The value whose fraction is measured
	 * @param targetWidth This is the width the text should fit into.
	 * @param paint The paint whose text size is adjusted.
	 * @return The resulting text size
	 */
	float fitTextSize(final float length, final float targetWidth, final TextPaint paint) {
		final Rect currentBoundsRect = new Rect();
		// The width is measured on the raw toFraction result, such as 7/16 for 7.4375. The paint's
		// size is changed in place, so each call starts from the size the previous call left, and
		// the search usually needs only a few steps.
		final String fraction = toFraction(length);
		float diff;

		LogUtil.d("RulerView", "Finding optimal size, target = " + targetWidth);
		paint.getTextBounds(fraction, 0, fraction.length(), currentBoundsRect);
		diff = currentBoundsRect.width() - targetWidth;

		// Stop once the width is within 2 pixels of the target
		int iterations = 0;
		// Each pass moves the size by one pixel toward the target. The cap of 50 passes ends the
		// search when the width jumps by 2 or more per step and never lands inside the band, or
		// when the target is far from the current size.
		while (Math.abs(diff) >= 2 && iterations < 50) {
			// If text size is too large, lower size. If text size is too small, increase size.
			if (diff > 0) {
				paint.setTextSize(paint.getTextSize() - 1);
			} else {
				paint.setTextSize(paint.getTextSize() + 1);
			}

			paint.getTextBounds(fraction, 0, fraction.length(), currentBoundsRect);
			diff = currentBoundsRect.width() - targetWidth;
			iterations++;
			LogUtil.d("RulerView", "New diff = " + diff);
		}

		// Returns the paint's current size, which onDraw then caps at 0.8 of the label size before
		// applying it.
		return paint.getTextSize();
	}

	/**
	 * Releases the pointer associated with a control tab. This method is invoked
	 * from {@link #onTouchEvent(MotionEvent)} upon the ACTION_UP, ACTION_CANCEL,
	 * or ACTION_POINTER_UP events.
	 * 
	 * @param event The touch event
	 * @return True if event handled, false otherwise.
	 */
	public boolean releasePointer(final MotionEvent event) {
		// Uses the pointer at the action index, which for ACTION_POINTER_UP is the finger that
		// lifted, not necessarily the one at index 0.
		final int pointerId = event.getPointerId(event.getActionIndex());
		boolean eventHandled = false;

		// Both checks run because pressPointer may bind one pointer to both guides when the touch
		// lands near their crossing; lifting that pointer frees both guides.
		if (xPointerId == pointerId) {

			// The "tapped" pointer has been released.
			// Invalidate the associated tab position indicating that
			// it is now available.
			xPointerId = noPointer;
			invalidate();

			// Set the flag indicating that the event has been handled.
			eventHandled = true;
		}

		if (yPointerId == pointerId) {

			// The "tapped" pointer has been released.
			// Invalidate the associated tab position indicating that
			// it is now available.
			yPointerId = noPointer;
			invalidate();

			// Set the flag indicating that the event has been handled.
			eventHandled = true;
		}
		// False when the lifted pointer held neither guideline.
		return eventHandled;
	}

	/**
	 * Converts the fractional part of a value to a reduced fraction of 32nds.
	 * 
	 * @param inputValue
	 *            The measured value (e.g: 3.5 inch)
	 * @return Returns the fraction in the form a/b (e.g: 7/16 when the
	 *         number is 7.4375, 0/1 for a whole number)
	 */
	public String toFraction(final float inputValue) {
		// Example: 7.4375 % 1 is 0.4375, times 32 is 14, and gcd(32, 14) is 2, so the result is
		// 7/16. A whole value yields 0/1. A fractional part that rounds up to 32, such as 2.99
		// (31.68), yields 1/1; onDraw handles both of these cases.
		final int blah = 32; // denominator
		final int num = Math.round(inputValue % 1f * 32); // numerator from the fractional part of the value

		final int factor = gcd(blah, num); // Greatest common divisor
		return Integer.toString(num / factor) + "/" + Integer.toString(blah / factor);
	}

	/**
	 * Moves the horizontal and vertical guidelines.
	 * 
	 * @param event The touch event
	 * @return True if event handled, false otherwise.
	 */
	public boolean dragGuides(final MotionEvent event) {
		// ACTION_MOVE carries every active pointer, so each one is checked against both bound ids,
		// and one finger can move both guides at once.
		final int pointerCount = event.getPointerCount();
		boolean eventHandled = false;

		for (int idx = 0; idx < pointerCount; idx++) {
			final int pointerId = event.getPointerId(idx);

			// Subtracting the offset saved on press keeps the grab point under the finger. With
			// the guide at 300 and a press at 320, the offset is 20, and a move to 350 puts the
			// guide at 330. The setter clamps the result to 0..viewWidth.
			if (xPointerId == pointerId) {
				// Moving the left guideline on the X-axis
				setLeftGuideX(event.getX(idx) - xTouchOffset);
				invalidate();

				// Set the flag indicating that the event has been handled.
				eventHandled = true;
			}

			if (yPointerId == pointerId) {
				// Moving the top guideline on the Y-axis
				setTopGuideY(event.getY(idx) - yTouchOffset);
				invalidate();

				// Set the flag indicating that the event has been handled.
				eventHandled = true;
			}
		}

		return eventHandled;
	}

	/**
	 * Checks to see if touch occurred near a guideline. This method is
	 * invoked from {@link #onTouchEvent(MotionEvent)} upon the ACTION_DOWN or
	 * ACTION_POINTER_DOWN events.
	 * 
	 * If the horizontal distance to the left guideline is within "touchSlop"
	 * and that guideline has no pointer yet, the pointer is associated with it.
	 * The same is done for the vertical distance to the top guideline.
	 * 
	 * @param event The touch event
	 * @return True if event handled, false otherwise.
	 */
	public boolean pressPointer(final MotionEvent event) {
		// Distances are signed pointer-minus-guide values along the full length of each guideline,
		// not only at the handle. With touchSlop at 80 (40dp at density 2.0), a press at x 350
		// grabs a left guide at 300.
		final int pointerId = event.getPointerId(event.getActionIndex());
		final int actionIndex = event.getActionIndex();
		final float touchX = event.getX(actionIndex) - leftGuideX;
		final float touchY = event.getY(actionIndex) - topGuideY;
		boolean eventHandled = false;

		// A guide already held by another pointer is not taken over, so a second finger near it is
		// ignored for that guide.
		if ((Math.abs(touchX) < touchSlop) && (xPointerId == noPointer)) {

			// The event occurred within the range of the left tab.
			// The "tap target" for the left tab has been "mapped" to this pointer.
			xPointerId = pointerId;

			// Calculate the offset between the left guideline
			// and the pointer.
			xTouchOffset = touchX;

			LogUtil.d("RulerView", "Left pointer ID: " + xPointerId);
			invalidate();

			// Set flag to indicate that the event was handled.
			eventHandled = true;
		}

		// This test matches the horizontal one. A press within the slop of both guides binds the
		// same pointer to both, and that pointer then drags them together.
		if (!(Math.abs(touchY) >= touchSlop) && (yPointerId == noPointer)) {

			// The event occurred within the range of the top tab.
			// The "tap target" for the top tab has been "mapped" to this pointer.
			yPointerId = pointerId;

			// Calculate the offset between the top guideline
			// and the pointer.
			yTouchOffset = touchY;

			invalidate();

			// Set flag to indicate that the event was handled.
			eventHandled = true;
		}

		// False means the press was near neither free guideline; onTouchEvent passes that result
		// on.
		return eventHandled;
	}

	/**
	 * Returns only the X density; setDensityPreference always sets both axes to the same value.
	 */
	public float getCurrentDensity() {
		return densityX;
	}

	public float getLeftGuideX() {
		return leftGuideX;
	}

	/**
	 * Gets the length measured by the left guideline in the current units.
	 * 
	 * @return The measured length, or 0 for unknown units
	 */
	public float getMeasuredLengthX() {
		float result = 0;

		// The equals checks come before contains, so "in" and "in-frac" both give inches, and any
		// other value returns 0. At 160 dpi, a guide at 320 pixels reads 2 in, 5.08 cm or 50.8 mm.
		if ((units.equals("cm"))) {
			result = (leftGuideX / densityX * 25.4f) / 10.00f;
		} else if ((units.equals("mm"))) {
			result = leftGuideX / densityX * 25.4f;
		} else if (units.contains("in")) {
			result = leftGuideX / densityX;
		}
		return result;
	}

	/**
	 * Mirrors getMeasuredLengthX, using the top guideline and densityY.
	 */
	public float getMeasuredLengthY() {
		float result = 0;

		if ((units.equals("cm"))) {
			result = (topGuideY / densityY * 25.4f) / 10.00f;
		} else if ((units.equals("mm"))) {
			result = topGuideY / densityY * 25.4f;
		} else if (units.contains("in")) {
			result = topGuideY / densityY;
		}

		return result;
	}

	public float getTopGuideY() {
		return topGuideY;
	}

	public String getUnits() {
		return units;
	}

	/**
	 * Creates the area of the handle of the left guideline, at the bottom
	 * edge of the view.
	 * 
	 * @return The handle's area
	 */
	public Rect getXHandleRect() {
		// The radius is computed in onDraw, so before the first draw it is 0 and the box is empty.
		// The box covers the upper half of a circle centred on the bottom edge at leftGuideX
		// itself, while onDraw draws the handle at an x clamped to stay inside the view.
		LogUtil.d("RulerView", "Finding X handle rect...");
		final Rect area = new Rect();

		area.set((int) (leftGuideX - xHandleRadius), // left
			(int) (viewHeight - xHandleRadius), // top
			(int) (leftGuideX + xHandleRadius), // right
			viewHeight); // bottom

		LogUtil.d("RulerView", area.toString());
		return area;
	}

	/**
	 * Creates the area of the handle of the top guideline, at the right
	 * edge of the view.
	 * 
	 * @return The handle's area
	 */
	public Rect getYHandleRect() {
		LogUtil.d("RulerView", "Finding Y handle rect...");
		final Rect area = new Rect();

		// Same layout for the top guideline's handle: half a circle centred on the right edge at
		// the unclamped topGuideY.
		area.set(
			(int) (viewWidth - yHandleRadius), // left
			(int) (topGuideY - yHandleRadius), // top
			viewWidth, // right
			(int) (topGuideY + yHandleRadius)); // bottom

		LogUtil.d("RulerView", area.toString());
		return area;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		float tickHeight = 0.0f;
		double xIncrement = 0;
		double yIncrement = 0;
		int n = 0;
		int totalX = 0;
		int totalY = 0;

		// totalX counts the smallest steps that fit across the width. At 1080 pixels and 432 dpi
		// the width is 2.5 in, which gives 63 mm steps of 17 pixels each, or 40 sixteenth steps of
		// 27 pixels. Metric axes always step in millimetres; cm and mm differ only in their handle
		// labels.
		if (units.equals("cm") || units.equals("mm")) {
			totalX = (int) Math.floor(viewWidth / densityX * 25.4);
			xIncrement = densityX / 25.4;
			totalY = (int) Math.floor(viewHeight / densityY * 25.4);
			yIncrement = densityY / 25.4;
		}

		if (units.contains("in")) {
			totalX = (int) Math.floor(viewWidth / densityX * 16);
			xIncrement = densityX / 16;
			totalY = (int) Math.floor(viewHeight / densityY * 16);
			yIncrement = densityY / 16;
		}

		// Will be used to calculate text dimensions
		final Rect bounds = new Rect();

		// Retrieve current dimensions from the ruler
		final float xPixelUnitRatio = getMeasuredLengthX();
		final float yPixelUnitRatio = getMeasuredLengthY();

		// Predefine tick lengths:
		// whole unit (cm or inch)
		float unitHeight = 0;
		// half unit (half cm or half inch)
		float halfHeight = 0;
		// smallest step (mm or sixteenth)
		float stepHeight = 0;
		// quarter inch
		float quarterHeight = 0;
		// eighth inch
		float eighthHeight = 0;

		// Number of smallest steps between ticks of each kind
		int runsForUnit = 0;
		int runsForHalf = 0;
		int runsForStep = 0;
		int runsForQuarter = 0;
		int runsForEighth = 0;

		// Metric sets the eighth and quarter runs to 1000000, so those checks match only at n = 0,
		// which is forced to a length of 0 anyway. The eighth and quarter heights stay 0.
		if (units.equals("cm") || units.equals("mm")) {
			unitHeight = cmTickLength;
			halfHeight = halfCmTickLength;
			stepHeight = mmTickLength;
			runsForUnit = 10;
			runsForEighth = 1000000;
			runsForStep = 1;
			runsForQuarter = 1000000;
			runsForHalf = 5;
		}

		// In inches the smallest step is a sixteenth, so 16, 8, 4 and 2 steps make an inch, a
		// half, a quarter and an eighth.
		if (units.contains("in")) {
			unitHeight = inchTickLength;
			halfHeight = halfTickLength;
			quarterHeight = quarterTickLength;
			eighthHeight = eighthTickLength;
			stepHeight = sixteenthTickLength;
			runsForUnit = 16;
			runsForHalf = 8;
			runsForEighth = 2;
			runsForQuarter = 4;
			runsForStep = 1;
		}

		// Numbers on the horizontal axis are centered on their ticks
		tickLabelPaint.setTextAlign(Paint.Align.CENTER);

		// Rounded-off amount of cm (for easy housing of ticks)
		int lengthXIntegerPart = Math.round(xPixelUnitRatio);

		// Dilation factor for long ticks on X axis
		float dilationFactorX = (1 + (0.65f * (1 - (float) Math.abs(((xPixelUnitRatio - lengthXIntegerPart)
				/ 0.5))))); // absolute([value] / 0.5) == 0 if is whole number

		// Special case for mm to ensure correct number values are displayed,
		// but ticks are proportional
		if (units.equals("mm")) {
			lengthXIntegerPart = Math.round(xPixelUnitRatio / 10);
			dilationFactorX = (1 + (0.65f * (1 - (float) Math.abs(((xPixelUnitRatio / 10 - lengthXIntegerPart)
					/ 0.5))))); // absolute([value] / 0.5) == 0 if is whole number
		}

		// The factor runs from 1.65 when the guide sits on a whole unit down to 1.0 at a half. For
		// 3.2: it rounds to 3, |0.2| / 0.5 is 0.4, giving 1 + 0.65 * 0.6 = 1.39. In mm the value
		// is divided by 10 first, because labels count whole centimetres every 10 steps: 47 mm
		// becomes 4.7, which rounds to 5, giving a factor of 1.26.
		LogUtil.d("RulerView", "Scale factor X = " + dilationFactorX);

		// Tick lengths are chosen by overwriting, so the longest matching kind wins. In inches, n
		// = 24 passes the step, eighth, quarter and half checks but not the unit check (24 % 16 is
		// 8), so it gets a half tick. The tick at n = 0 has zero length, leaving the corner to the
		// zero label.
		for (n = 0; n <= totalX; n++) {
			// Pick the tick length; longer ticks override shorter ones.
			if (n % runsForStep == 0) {
				tickHeight = stepHeight;
			}
			if (n % runsForEighth == 0) {
				tickHeight = eighthHeight;
			}
			if (n % runsForQuarter == 0) {
				tickHeight = quarterHeight;
			}
			if (n % runsForHalf == 0) {
				tickHeight = halfHeight;
			}
			final int positionInUnit = n % runsForUnit;
			if (positionInUnit == 0) {
				tickHeight = unitHeight;
			}
			if (n == 0) {
				tickHeight = 0;
			}

			// Each position is n times the exact increment, not a sum of rounded pixel steps.
			final float tickPosition = n * (float) xIncrement;
			canvas.drawLine(tickPosition, 0, tickPosition, tickHeight, tickPaint);

			// Label every whole unit above zero
			if (positionInUnit == 0 && n > 0) {
				// Only the label nearest the guideline is enlarged. With a guide at 3.2 in, n = 48
				// (3 times 16) gets the label 3 at 1.39 times textSize. Every other label is reset
				// to textSize, because the fraction labels change this paint's size; the baseline
				// sits just below the tick end, since ascent is negative.
				if (lengthXIntegerPart * runsForUnit == n) {
					// Enlarge the number the guideline is closest to
					tickLabelPaint.setTextSize(textSize * dilationFactorX);
				} else {
					// Change the text size back to the standard
					tickLabelPaint.setTextSize(textSize);
				}
				// Write the number below the tick
				canvas.drawText(String.valueOf(n / runsForUnit), tickPosition, tickHeight
						- tickLabelPaint.getFontMetrics().ascent, tickLabelPaint);
			}

			// Draw fractional indicators
			if (units.contains("in")) {
				// The local textSize shadows the field, which is why the size call below uses
				// this.textSize. Positions 8, 4, 12, 2, 6, 10 and 14 are distinct, so at most one
				// fraction matches; at every other position the text stays empty.
				String text = "";
				float textSize = 0;

				if (showHalves.equals("true")) {
					// Show half inches
					if (positionInUnit == (runsForUnit / 2)) {
						// Reassigning tickHeight here moves only the fraction label's baseline,
						// because the tick line has already been drawn.
						tickHeight = halfHeight;
						textSize = 0.75f;
						text = "½";
					}
				}

				// Show quarters
				if (showQuarters.equals("true") && (positionInUnit == (runsForUnit / 4))
						&& (n != (runsForUnit / 4))) {
					// This check excludes n == 4, the first quarter after zero, so that tick gets
					// no ¼ label; later quarters such as n = 20 and 36 do.
					tickHeight = quarterHeight;
					textSize = 0.6f;
					text = "¼";
				}

				if (showQuarters.equals("true") && (positionInUnit == ((runsForUnit * 3) / 4))) {
					tickHeight = quarterHeight;
					textSize = 0.6f;
					text = "¾";
				}

				// Show eighths
				if (showEighths.equals("true") && (positionInUnit == (runsForUnit / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅛";
				}
				if (showEighths.equals("true") && (positionInUnit == ((3 * runsForUnit) / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅜";
				}
				if (showEighths.equals("true") && (positionInUnit == ((5 * runsForUnit) / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅝";
				}
				if (showEighths.equals("true") && (positionInUnit == ((7 * runsForUnit) / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅞";
				}

				// Set these properties to draw fractional text...
				tickLabelPaint.setColor(unitColor);
				// The fraction's size is this.textSize times the local factor, such as 40 * 0.6 =
				// 24 for ¾. The colour change to unitColor is undone right after drawing, so
				// whole-unit labels keep textColor.
				tickLabelPaint.setTextSize(this.textSize * textSize);
				canvas.drawText(text, tickPosition, tickHeight - tickLabelPaint.getFontMetrics().ascent, tickLabelPaint);
				// Reset to previous properties
				tickLabelPaint.setColor(textColor);
			}
		}

		// ... on the Y axis

		tickLabelPaint.setTextAlign(Paint.Align.LEFT);

		// Rounded-off amount of cm (for easy housing of ticks)
		int lengthYIntegerPart = Math.round(yPixelUnitRatio);

		// Dilation factor for long ticks on Y axis
		float dilationFactorY = 1
				+ (0.65f * (1 - (float) Math.abs(((yPixelUnitRatio - lengthYIntegerPart) / 0.5)))); // absolute([value] / 0.5) == 0 if is whole number

		// Special case for mm to ensure correct number values are displayed,
		// but ticks are proportional
		if (units.equals("mm")) {
			lengthYIntegerPart = Math.round(yPixelUnitRatio / 10);
			dilationFactorY = 1
					+ (0.65f * (1 - (float) Math.abs(((yPixelUnitRatio / 10 - lengthYIntegerPart) / 0.5)))); // absolute([value] / 0.5) == 0 if is whole number
		}

		LogUtil.d("RulerView", "Scale factor Y = " + dilationFactorY);

		// The Y axis repeats the X tick logic with the same runs and heights, drawing horizontal
		// ticks down the left edge.
		for (n = 0; n <= totalY; n++) {
			// Pick the tick length; longer ticks override shorter ones.
			if (n % runsForStep == 0) {
				tickHeight = stepHeight;
			}
			if (n % runsForEighth == 0) {
				tickHeight = eighthHeight;
			}
			if (n % runsForQuarter == 0) {
				tickHeight = quarterHeight;
			}
			if (n % runsForHalf == 0) {
				tickHeight = halfHeight;
			}
			final int positionInUnit = n % runsForUnit;
			if (positionInUnit == 0) {
				tickHeight = unitHeight;
			}
			if (n == 0) {
				tickHeight = 0;
			}

			final float tickPosition = n * (float) yIncrement;
			canvas.drawLine(0, tickPosition, tickHeight, tickPosition, tickPaint);

			// Label every whole unit above zero
			if (positionInUnit == 0 && n > 0) {
				if (lengthYIntegerPart * runsForUnit == n) {
					// Enlarge the number the guideline is closest to
					tickLabelPaint.setTextSize(textSize * dilationFactorY);
				} else {
					// Change the text size back to the standard
					tickLabelPaint.setTextSize(textSize);
				}

				// Labels are left-aligned at four thirds of the tick length, and their baseline
				// sits half the text height below the tick, which centres the digits on it.
				final String str = String.valueOf(n / runsForUnit);
				tickLabelPaint.getTextBounds(str, 0, str.length(), bounds);
				// Write the number to the right of the tick
				canvas.drawText(str, tickHeight + (tickHeight / 3), tickPosition + (bounds.height() / 2),
					tickLabelPaint);
			}

			// Draw fractional indicators
			if (units.contains("in")) {
				String text = "";
				float textSize = 0;

				if (showHalves.equals("true")) {
					// Show half inches
					if (positionInUnit == (runsForUnit / 2)) {
						tickHeight = halfHeight;
						textSize = 0.75f;
						text = "½";
					}
				}

				// Show quarters
				if (showQuarters.equals("true") && (positionInUnit == (runsForUnit / 4))
						&& (n != (runsForUnit / 4))) {
					tickHeight = quarterHeight;
					textSize = 0.6f;
					text = "¼";
				}

				if (showQuarters.equals("true") && (positionInUnit == ((runsForUnit * 3) / 4))) {
					tickHeight = quarterHeight;
					textSize = 0.6f;
					text = "¾";
				}

				// Show eighths
				if (showEighths.equals("true") && (positionInUnit == (runsForUnit / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅛";
				}
				if (showEighths.equals("true") && (positionInUnit == ((3 * runsForUnit) / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅜";
				}
				if (showEighths.equals("true") && (positionInUnit == ((5 * runsForUnit) / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅝";
				}
				if (showEighths.equals("true") && (positionInUnit == ((7 * runsForUnit) / 8))) {
					tickHeight = eighthHeight;
					textSize = 0.5f;
					text = "⅞";
				}

				// Set these properties to draw fractional text...
				tickLabelPaint.setColor(unitColor);
				tickLabelPaint.setTextSize(this.textSize * textSize);
				tickLabelPaint.getTextBounds(text, 0, text.length(), bounds);
				// The ascent is negative, so subtracting half of it places the fraction a little
				// to the right of its tick end.
				canvas.drawText(text, tickHeight - tickLabelPaint.getFontMetrics().ascent / 2,
					tickPosition + (bounds.height() / 2), tickLabelPaint);
				// Reset to previous properties
				tickLabelPaint.setColor(textColor);
			}
		}

		// Draw zero at the top left corner (blank, 0, and blank)
		// Determine size of text.
		zeroPaint.getTextBounds("0", 0, 1, bounds);
		// The box is a square 1.5 times the zero's glyph height on each side, such as 45 pixels
		// for a 30-pixel glyph. It is drawn after the ticks so it covers them in the corner, and
		// the zero is centred inside it.
		final float zeroWidth = bounds.height() * 1.5f;
		final float zeroHeight = bounds.height() * 1.5f;
		canvas.drawRect(0, 0, zeroWidth - 1, zeroHeight - 1, zeroBackgroundPaint);
		canvas.drawText("0", (zeroWidth / 2) - (bounds.width() / 2), (zeroHeight / 2) + (bounds.height() / 2), zeroPaint);

		// Variables used to draw the label showing the current length on the
		// axes.
		final Rect labelBounds = new Rect();
		NumberFormat fmt;
		String xPixelUnitRatioString, yPixelUnitRatioString, unit = "";

		// Check to see format neccessary for label.
		fmt = new DecimalFormat("###0.00");
		if ((units.equals("mm"))) {
			fmt = new DecimalFormat("##00.0");
		}

		xPixelUnitRatioString = fmt.format(xPixelUnitRatio);
		yPixelUnitRatioString = fmt.format(yPixelUnitRatio);

		// Both "in" and "in-frac" are shown as in.
		if (units.equals("cm")) {
			unit = "cm";
		}
		if (units.equals("mm")) {
			unit = "mm";
		}

		// Get actual measurement units.
		if (units.contains("in")) {
			unit = "in";
		}

		// Calulate the radii for the handles, based on the text dimensions.
		final Rect boundsX = new Rect();
		final Rect boundsY = new Rect();

		// Predefined fixed dimensions for the X and Y handles' radii based on units.
		if ((units.equals("cm")) || (units.contains("in"))) {
			if (xPixelUnitRatio < 10) {
				labelPaint.getTextBounds("0,00", 0, 4, boundsX);
			} else if ((xPixelUnitRatio < 10) || (xPixelUnitRatio >= 100)) {
				labelPaint.getTextBounds("000,00", 0, 6, boundsX);
			} else {
				labelPaint.getTextBounds("00,00", 0, 5, boundsX);
			}

			if (yPixelUnitRatio < 10) {
				labelPaint.getTextBounds("0,00", 0, 4, boundsY);
			} else if ((yPixelUnitRatio < 10) || (yPixelUnitRatio >= 100)) {
				labelPaint.getTextBounds("000,00", 0, 6, boundsY);
			} else {
				labelPaint.getTextBounds("00,00", 0, 5, boundsY);
			}

		} else if ((units.equals("mm"))) {
			if (xPixelUnitRatio < 10) {
				labelPaint.getTextBounds("00,0", 0, 4, boundsX);
			} else if ((xPixelUnitRatio < 10) || (xPixelUnitRatio >= 100)) {
				labelPaint.getTextBounds("000,0", 0, 5, boundsX);
			} else {
				labelPaint.getTextBounds("00,0", 0, 4, boundsX);
			}

			if (yPixelUnitRatio < 10) {
				labelPaint.getTextBounds("0,00", 0, 4, boundsY);
			} else if ((yPixelUnitRatio < 10) || (yPixelUnitRatio >= 100)) {
				labelPaint.getTextBounds("000,0", 0, 5, boundsY);
			} else {
				labelPaint.getTextBounds("00,0", 0, 4, boundsY);
			}
		}

		// Retrieve the exact dimensions needed for the units.
		labelPaint.getTextBounds(unit, 0, unit.length(), bounds);
		// The radii are kept in fields, so getXHandleRect and getYHandleRect see the sizes from
		// the most recent draw.
		xHandleRadius = boundsX.width() * 1.3f;
		yHandleRadius = boundsY.width() * 1.3f;

		// Measure the label of the left guideline, on the X-axis
		labelPaint.getTextBounds(xPixelUnitRatioString + " " + unit, 0, xPixelUnitRatioString.length() + 1
				+ unit.length(), labelBounds);

		// xGuidePosition is where the X handle's text starts: half the full label width to the
		// left of the handle centre.
		final float xGuidePosition;
		final float tabxCenter;
		float tabyCenter;

		// Keep the handles inside the view
		if (leftGuideX < xHandleRadius) {
			// Example: with a radius of 78 and a guide at 30, the handle centre becomes 78, so the
			// circle touches the left edge instead of being cut off. The guideline itself is still
			// drawn at 30.
			xGuidePosition = xHandleRadius - (labelBounds.width() / 2);
			tabxCenter = xHandleRadius;
		} else if (leftGuideX > (viewWidth - xHandleRadius)) {
			xGuidePosition = viewWidth - xHandleRadius - (labelBounds.width() / 2);
			tabxCenter = viewWidth - xHandleRadius;
		} else {
			xGuidePosition = leftGuideX - (labelBounds.width() / 2);
			tabxCenter = leftGuideX;
		}

		if (topGuideY < yHandleRadius) {
			tabyCenter = yHandleRadius;
		} else if (topGuideY > (viewHeight - yHandleRadius)) {
			tabyCenter = viewHeight - yHandleRadius;
		} else {
			tabyCenter = topGuideY;
		}

		// Draw the left guideline, thicker while it is dragged
		if (xPointerId == noPointer) {
			guidePaint.setStrokeWidth(activeGuideStrokeWidth);
		} else {
			guidePaint.setStrokeWidth(inactiveGuideStrokeWidth);
		}
		// Each guideline spans the whole view at its unclamped position. Its width is
		// activeGuideStrokeWidth while free and inactiveGuideStrokeWidth while a pointer holds it.
		canvas.drawLine(leftGuideX, 0, leftGuideX, viewHeight, guidePaint);

		// Draw the top guideline, thicker while it is dragged
		if (yPointerId == noPointer) {
			guidePaint.setStrokeWidth(activeGuideStrokeWidth);
		} else {
			guidePaint.setStrokeWidth(inactiveGuideStrokeWidth);
		}
		canvas.drawLine(0, topGuideY, viewWidth, topGuideY, guidePaint);

		// measuredSizeOfHandle is used to contain the bounding box of the fractional component.
		Rect measuredSizeOfHandle = new Rect();

		// Use the active colour while the X handle is dragged
		if (xPointerId != noPointer) {
			handlePaint.setColor(activeHandleColor);
			handlePaint.setStrokeWidth(inactiveGuideStrokeWidth + 2);
		} else {
			handlePaint.setColor(idleHandleColor);
			handlePaint.setStrokeWidth(activeGuideStrokeWidth + 1);
		}

		/* * * * * * * * * * * * * * *
		 * DRAW X AXIS GUIDE HANDLE  *
		 * * * * * * * * * * * * * * *
		 */
		handlePaint.setStyle(Paint.Style.FILL);
		// The circle is centred on the bottom edge, so only its upper half is visible. The fill is
		// drawn first, so the text and then the border are drawn over it.
		canvas.drawCircle(tabxCenter, viewHeight, xHandleRadius, handlePaint);

		// Display data to a user
		if ((units.equals("in-frac"))) {
			// In in-frac mode the label is the floor as a whole number plus a fraction in 32nds,
			// so 2.97 in reads 2 and 31/32. A whole value such as 3.0 reads 3 .00, and 2.99, whose
			// fraction rounds to 1/1, moves up to 3 .00 through the ceiling.
			float fractionWidth = 0;
			float textSize = 0;

			// Get the fraction value needed for the handle
			String fraction = toFraction(xPixelUnitRatio);
			String quotient = Integer.toString((int) Math.floor(xPixelUnitRatio)); // the quotient
			// A whole number shows no fraction; a fraction rounded up to 1 moves to the next whole number
			if (fraction.equals("0/1")) {
				fraction = ".00";
			}
			if (fraction.equals("1/1")) {
				quotient = Integer.toString((int) Math.ceil(xPixelUnitRatio));
				fraction = ".00";
			}

			// Write the whole value
			labelPaint.getTextBounds(quotient, 0, quotient.length(), bounds);
			// The baseline sits 1.5 descents above the bottom edge, inside the visible half of the
			// handle.
			canvas.drawText(quotient, xGuidePosition, viewHeight - labelPaint.descent() * 1.5f, labelPaint);
			// Find the optimal place for the fraction
			fractionWidth = (float) bounds.width() + xGuidePosition + 15;

			// Fit the fraction into the space left beside the whole value
			textSize = fitTextSize(xPixelUnitRatio, boundsX.width() - bounds.width()
					- 10, fractionPaint);

			// The space for the fraction is the template width minus the whole part's width and 10
			// pixels. The fitted size is capped at 0.8 of the label size, such as 28.8 for a
			// 36-pixel label, so a wide gap cannot make the fraction outgrow the whole number.
			if (textSize >= labelPaint.getTextSize() * 0.8f) {
				textSize = labelPaint.getTextSize() * 0.8f;
			}

			// Write the fraction's components to the handle's face
			fractionPaint.setTextSize(textSize);
			// Raising the fraction's baseline by the difference in heights aligns its top with the
			// top of the whole number.
			fractionPaint.getTextBounds(fraction, 0, fraction.length(), measuredSizeOfHandle);
			canvas.drawText(fraction, fractionWidth,
				viewHeight - labelPaint.descent() * 1.5f - (bounds.height() - measuredSizeOfHandle.height()),
				fractionPaint);
			// Write the units
			canvas.drawText("  " + unit, xGuidePosition + boundsX.width(), viewHeight - labelPaint.descent()
					* 1.5f, unitPaint);
		} else {
			// Other units show the formatted decimal string, with the unit placed after it at an
			// offset of the template width.
			canvas.drawText(xPixelUnitRatioString, xGuidePosition, viewHeight - labelPaint.descent() * 1.5f, labelPaint);
			canvas.drawText("  " + unit, xGuidePosition + boundsX.width(), viewHeight - labelPaint.descent()
					* 1.5f, unitPaint);
		}

		// Border
		handlePaint.setColor(handleStrokeColor);
		handlePaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(tabxCenter, viewHeight, xHandleRadius, handlePaint);

		// Use the active colour while the Y handle is dragged
		if (yPointerId != noPointer) {
			handlePaint.setColor(activeHandleColor);
			handlePaint.setStrokeWidth(inactiveGuideStrokeWidth + 2);
		} else {
			handlePaint.setColor(idleHandleColor);
			handlePaint.setStrokeWidth(activeGuideStrokeWidth + 1);
		}

		/* * * * * * * * * * * * * * *
		 * DRAW Y AXIS GUIDE HANDLE  *
		 * * * * * * * * * * * * * * *
		 */
		handlePaint.setStyle(Paint.Style.FILL);
		// The Y handle is centred on the right edge, so only its left half shows.
		canvas.drawCircle(viewWidth, tabyCenter, yHandleRadius, handlePaint);

		// Display data to a user
		if ((units.equals("in-frac"))) {
			float fractionWidth = 0;
			float textSize = 0;

			// Get the fraction value needed for the handle
			String fraction = toFraction(yPixelUnitRatio);
			String quotient = Integer.toString((int) Math.floor(yPixelUnitRatio)); // the quotient
			// A whole number shows no fraction; a fraction rounded up to 1 moves to the next whole number
			if (fraction.equals("0/1")) {
				fraction = ".00";
			}
			if (fraction.equals("1/1")) {
				quotient = Integer.toString((int) Math.ceil(yPixelUnitRatio));
				fraction = ".00";
			}

			// Write the whole value
			labelPaint.getTextBounds(quotient, 0, quotient.length(), bounds);
			// The whole part starts just inside the handle, 1.1 descents to the right of viewWidth
			// minus the radius, with its baseline on the handle centre.
			canvas.drawText(quotient, viewWidth - yHandleRadius + (labelPaint.descent() * 1.1f), tabyCenter, labelPaint);
			// Find the optimal place for the fraction
			fractionWidth = viewWidth - yHandleRadius + (labelPaint.descent() * 1.1f) + bounds.width() + 10;

			// Fit the fraction into the space left up to the right edge
			textSize = fitTextSize(yPixelUnitRatio, viewWidth - fractionWidth - 10, fractionPaint);
			// Here the fraction must fit between its start and a point 10 pixels short of the
			// right edge, with the same 0.8 cap.
			if (textSize >= labelPaint.getTextSize() * 0.8f) {
				textSize = labelPaint.getTextSize() * 0.8f;
			}
			// Write the fraction's components to the handle's face
			fractionPaint.setTextSize(textSize);
			fractionPaint.getTextBounds(fraction, 0, fraction.length(), measuredSizeOfHandle);
			// The extra 2 pixels lift the fraction slightly above top alignment with the whole
			// number.
			canvas.drawText(fraction, fractionWidth, tabyCenter - (bounds.height() - measuredSizeOfHandle.height()) - 2,
				fractionPaint);
		} else {
			canvas.drawText(yPixelUnitRatioString, viewWidth - yHandleRadius
					+ (labelPaint.descent() * 1.1f), tabyCenter, labelPaint);
		}
		// Write the units
		unitPaint.getTextBounds(unit, 0, unit.length(), bounds);
		// The units are drawn in every mode, below the Y value and one template height below the
		// centre. They are right-aligned 1.1 descents from the right edge using their measured
		// width.
		canvas.drawText(unit, viewWidth - (labelPaint.descent() * 1.1f)
				- bounds.width(), tabyCenter + boundsY.height(),
			unitPaint);

		// Border
		handlePaint.setColor(handleStrokeColor);
		handlePaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(viewWidth, tabyCenter, yHandleRadius, handlePaint);

		// Super
		super.onDraw(canvas);
	}

	/**
	 * Handle and respond to touch events.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// Respond to touch event's according to action required
		boolean eventHandled = false;
		// Masking the action sends the down and up events of extra fingers to the same handlers as
		// the first finger's.
		switch (MotionEventCompat.getActionMasked(event)) {

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			eventHandled = pressPointer(event);
			break;

		case MotionEvent.ACTION_MOVE:
			eventHandled = dragGuides(event);
			break;

		case MotionEvent.ACTION_CANCEL:
			eventHandled = releasePointer(event) || xPointerId != noPointer || yPointerId != noPointer;
			xPointerId = yPointerId = noPointer;
			invalidate();
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			eventHandled = releasePointer(event);
			break;

		default:
			break;
		}

		// Returning false for ACTION_DOWN tells Android that this view does not want the gesture,
		// so a press away from both guidelines receives no later move or up events.
		if (!eventHandled) {
			// The event was not handled
			return false;
		} else {
			// Event handled
			return true;
		}
	}

	/**
	 * Set the screen density used for both axes
	 * 
	 * @param density
	 *            Resolution in dots per inch
	 */
	public void setDensityPreference(final float density) {
		LogUtil.d("RulerView", "Setting new density " + density + " DPI");
		// One value serves both axes; 160 makes 160 pixels equal one inch. Every length and tick
		// spacing is divided by it, so it must be positive before drawing.
		densityX = densityY = density;
		invalidate();
	}

	/**
	 * Set left guideline's position on the X-axis
	 * 
	 * @param position
	 *            The position (in pixels)
	 */
	public void setLeftGuideX(float position) {
		if (position < 0) {
			position = 0;
		}
		// Clamped to 0..viewWidth: -5 becomes 0, and 2000 on a 1080-pixel display becomes 1080.
		leftGuideX = position > viewWidth ? viewWidth : position;
		invalidate();
	}

	/**
	 * Set left guideline's measured position on the X-axis (used by preference)
	 * 
	 * @param length
	 *            The length
	 */
	public void setMeasuredLengthX(float length) {
		float position = 0;

		// Inverts getMeasuredLengthX: 5.08 cm at 160 dpi gives 5.08 * 160 * 10 / 25.4 = 320
		// pixels. Units and density must already be set, because with unknown units or a density
		// of 0 the guide moves to 0.
		if ((units.equals("cm"))) {
			position = (length * densityX * 10) / 25.4f;
		} else if ((units.equals("mm"))) {
			position = (length * densityX) / 25.4f;
		} else if (units.contains("in")) {
			position = length * densityX;
		}

		setLeftGuideX(position);
	}

	/**
	 * Set top guideline's measured position on the Y-axis (used by preference)
	 * 
	 * @param length
	 *            The length
	 */
	public void setMeasuredLengthY(float length) {
		float position = 0;

		// Same inverse for the top guideline, using densityY.
		if ((units.equals("cm"))) {
			position = (length * densityY * 10) / 25.4f;
		} else if ((units.equals("mm"))) {
			position = (length * densityY) / 25.4f;
		} else if (units.contains("in")) {
			position = length * densityY;
		}
		setTopGuideY(position);
	}

	public void setSubdivisions(final String showHalves, final String showQuarters, final String showEights) {
		// Each flag shows its fraction labels only when it equals the string "true" exactly; any
		// other value, including "True", hides them. Tick lengths are unaffected.
		this.showHalves = showHalves;
		this.showQuarters = showQuarters;
		this.showEighths = showEights;
		invalidate(); // repaint ruler immediately
	}

	/**
	 * Set top guideline position on the Y-Axis
	 * 
	 * @param position
	 *            The position (in pixels)
	 */
	public void setTopGuideY(float position) {
		if (position < 0) {
			position = 0;
		}
		topGuideY = position > viewHeight ? viewHeight : position;
		invalidate();
	}

	/**
	 * Set units of measurement we're going to use (e.g: cm or in)
	 * 
	 * @param units
	 *            The units of measurement
	 */
	public void setUnits(final String units) {
		this.units = units;

		// Only "cm", "mm" and values containing "in" are recognised. For any other value, onDraw
		// finds no step count and the measured lengths read 0.
		if (this.units.equals("cm") || this.units.equals("mm")) {
			unitScale = 5;
		}

		if (this.units.contains("in")) {
			unitScale = 2;
		}

		// Repaint ruler immediately
		invalidate();
	}
}
