/*
 * Draws a ruler whose ticks are spaced evenly between two draggable guides, and converts the guide
 * span into a density in pixels per inch using the number of units shown. setUnits must run before
 * any draw or density call, because it stores units and picks unitTicks from the centimetre or
 * inch count. Touch handling matches the card view: onTouchEvent routes events to onPointerDown,
 * onPointerMove and onPointerUp, and each guide follows one pointer by its grab offset. The
 * clamping setters keep the guides on screen and at least minGuideGap apart, and setUserDensity
 * works backwards by placing the guides for a given density.
 */
package tools.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import org.dalvero.zipperplus7.R;

import org.test.flashtest.util.LogUtil;

public class RulerCalibrateView extends View {
  private int textColor = Color.BLUE;
  private int rulerColor = Color.GRAY;
  private int inactiveColor;
  private int activeColor;
  private int handleStrokeColor;

  private TextPaint tickLabelPaint;
  private TextPaint labelPaint;
  private Paint rulerPaint;
  private Paint guidePaint;
  private Paint tickPaint;

  /**
   * Id of the pointer dragging the left guide, or noPointer while it is free; onDraw uses it to
   * choose the stroke width.
   */
  private int leftPointerId;
  private float leftGuideX;
  /**
   * Finger-to-guide gap kept from the grab, so a drag moves the guide by the finger's travel
   * instead of snapping it under the finger.
   */
  private float leftTouchOffset;

  private int rightPointerId;
  private float rightGuideX;
  private float rightTouchOffset;

  private int screenWidth;
  private int screenHeight;
  private float handleRadius;
  private float rulerHeight;
  private float shortTickLength;
  private float mediumTickLength;
  private float longTickLength;
  private float tickTextSize;
  /**
   * Number of whole units spanned by the guides in each system; getUserSetDensity divides the
   * guide span by it, and onDraw shows that many units.
   */
  private int ticksPerCentimeter;
  private int ticksPerInch;
  /**
   * Whichever of ticksPerCentimeter or ticksPerInch setUnits picked; it stays 0 until setUnits
   * sees "cm" or a value containing "in".
   */
  private int unitTicks;
  private float inactiveStrokeWidth;
  private float activeStrokeWidth;

  private int noPointer = -1;
  private float touchRadius;
  private float minGuideGap;
  private String units;

  public RulerCalibrateView(Context context) {
    super(context);
    initAttributes(null, 0);
  }

  public RulerCalibrateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs, 0);
  }

  public RulerCalibrateView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs, defStyle);
  }

  private void initAttributes(AttributeSet attrs, int defStyle) {
    // Each read falls back to the field's current value, so unset dimensions and counts stay 0;
    // the array is recycled at the end and must not be read after that.
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RulerCalibrateView, defStyle, 0);

    screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    textColor = a.getColor(13, textColor);
    tickTextSize = a.getDimension(14, tickTextSize);
    rulerColor = a.getColor(6, rulerColor);
    rulerHeight = a.getDimension(7, rulerHeight);
    handleRadius = a.getDimension(2, handleRadius);
    inactiveColor = a.getColor(1, inactiveColor);
    activeColor = a.getColor(0, activeColor);
    handleStrokeColor = a.getColor(3, handleStrokeColor);
    inactiveStrokeWidth = a.getDimension(4, inactiveStrokeWidth);
    activeStrokeWidth = a.getDimension(5, activeStrokeWidth);
    shortTickLength = a.getDimension(12, shortTickLength);
    mediumTickLength = a.getDimension(11, mediumTickLength);
    longTickLength = a.getDimension(10, longTickLength);
    ticksPerCentimeter = a.getInteger(8, ticksPerCentimeter);
    ticksPerInch = a.getInteger(9, ticksPerInch);

    tickLabelPaint = new TextPaint();
    tickLabelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    tickLabelPaint.setTextAlign(Paint.Align.CENTER);
    tickLabelPaint.setColor(textColor);
    tickLabelPaint.setTextSize(tickTextSize);

    // Guides start free at the screen's outer edges, unclamped until the first drag or
    // setUserDensity call.
    leftPointerId = noPointer;
    leftGuideX = 0;
    rightPointerId = noPointer;
    rightGuideX = screenWidth;
    
    // Touch reach and minimum spacing are given in density-independent units, so at density 3.0
    // they become 120 px and 600 px.
    touchRadius = 40 * getContext().getResources().getDisplayMetrics().density;
    minGuideGap = 200 * getContext().getResources().getDisplayMetrics().density;

    rulerPaint = new Paint();
    rulerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    rulerPaint.setColor(rulerColor);

    guidePaint = new Paint();
    guidePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

    labelPaint = new TextPaint();
    labelPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    labelPaint.setColor(textColor);
    labelPaint.setTextSize(handleRadius);
    labelPaint.setTextAlign(Paint.Align.CENTER);

    tickPaint = new Paint();
    tickPaint.setStrokeWidth(1f);

    a.recycle();
  }

  public boolean onPointerUp(MotionEvent event) {
    // Only the pointer that changed is examined, and either guide it held is freed.
    final int pointerId = event.getPointerId(event.getActionIndex());
    boolean ret = false;

    if (leftPointerId == pointerId) {
      leftPointerId = noPointer;
      invalidate();
      ret = true;
    }
    if (rightPointerId == pointerId) {
      rightPointerId = noPointer;
      invalidate();
      ret = true;
    }

    return ret;
  }

  public boolean onPointerMove(MotionEvent event) {
    final int pointerCount = event.getPointerCount();
    boolean ret = false;

    // A move event carries all active pointers, so each one is matched against both guide ids.
    for (int i = 0; i < pointerCount; i++) {
      final int pointerId = event.getPointerId(i);

      if (leftPointerId == pointerId) {
        setLeftGuideX(event.getX(i) - leftTouchOffset);
        invalidate();
        ret = true;
      }
      if (rightPointerId == pointerId) {
        setRightGuideX(event.getX(i) - rightTouchOffset);
        invalidate();
        ret = true;
      }
    }

    return ret;
  }

  // Grabs a free guide handle lying within the touch radius of the new pointer
  public boolean onPointerDown(MotionEvent event) {
    final int pointerId = event.getPointerId(event.getActionIndex());
    final int actionIndex = event.getActionIndex();
    final float touchOffsetLeft = event.getX(actionIndex) - leftGuideX;
    final float touchOffsetRight = event.getX(actionIndex) - rightGuideX;
    final float touchOffsetY = event.getY(actionIndex);

    // Handles are centred at rulerHeight, so only touches above their bottom edge can grab a
    // guide.
    if (touchOffsetY >= rulerHeight + handleRadius)
      return false;
    else if (Math.abs(touchOffsetLeft) < touchRadius && Math.abs(touchOffsetRight) < touchRadius) {
      if (Math.abs(touchOffsetLeft) < Math.abs(touchOffsetRight) && leftPointerId == noPointer) { // touched left
        leftPointerId = pointerId;
        leftTouchOffset = touchOffsetLeft;
      } else if (rightPointerId == noPointer) { // touched right
        rightPointerId = pointerId;
        rightTouchOffset = touchOffsetRight;
      }
      invalidate();
      return true;
    } else if (Math.abs(touchOffsetLeft) < touchRadius && leftPointerId == noPointer) {
      leftPointerId = pointerId;
      leftTouchOffset = touchOffsetLeft;
      invalidate();
      return true;
    } else if (Math.abs(touchOffsetRight) < touchRadius && rightPointerId == noPointer) {
      rightPointerId = pointerId;
      rightTouchOffset = touchOffsetRight;
      invalidate();
      return true;
    } else
      return false;
  }

  public int getNumTicksCentimeters() {
    return ticksPerCentimeter;
  }

  public int getNumTicksInches() {
    return ticksPerInch;
  }

  /**
   * The span divided by the unit count gives pixels per unit, and centimetres are multiplied by
   * 2.54 to give pixels per inch; with 5 units in cm and a span of 590.55 px that is 118.11 px/cm,
   * or 300. Any other units value returns 320.
   */
  public float getUserSetDensity() {
    final float widthPx = rightGuideX - leftGuideX;
    if (units.equals("cm"))
      return (widthPx / ticksPerCentimeter) * 2.54f;
    else if (units.contains("in"))
      return (widthPx / ticksPerInch);
    else
      return 320f;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    LogUtil.d("RulerCalibrateView", "" + leftGuideX + " " + rightGuideX);
    Rect rect = new Rect();
    // Ten ticks per unit between the two guides, labelled at every whole unit
    final float pixelStep = (rightGuideX - leftGuideX) / (unitTicks * 10);
    // Running to unitTicks * 10 inclusive gives both guides a tick; with unitTicks 5 there are 51
    // ticks, long on every 10th and medium on every 5th, and labels 1 to 4 only, because the
    // handles carry 0 and 5.
    for (int t = 0; t <= unitTicks * 10; t++) {
      float length = shortTickLength;
      if (t % 5 == 0)
        length = mediumTickLength;
      if (t % 10 == 0)
        length = longTickLength;

      float x = t * pixelStep;
      canvas.drawLine(x + leftGuideX, 0, x + leftGuideX, length, tickPaint);
      if (t % 10 == 0 && t != 0 && t != unitTicks * 10) {
        String s = Integer.toString(t / 10);
        // Ascent is negative, so subtracting it puts the top of the label just below the end of
        // its tick.
        canvas.drawText(s, x + leftGuideX, length - tickLabelPaint.getFontMetrics().ascent, tickLabelPaint);
      }
    }

    // A held guide gets the wider activeStrokeWidth for its line and the handle outline.
    if (leftPointerId == noPointer) {
      rulerPaint.setStrokeWidth(inactiveStrokeWidth);
      guidePaint.setStrokeWidth(inactiveStrokeWidth + 1);
      guidePaint.setColor(activeColor);
    } else {
      rulerPaint.setStrokeWidth(activeStrokeWidth);
      guidePaint.setStrokeWidth(activeStrokeWidth + 1);
      guidePaint.setColor(inactiveColor);
    }
    canvas.drawLine(leftGuideX, 0, leftGuideX, rulerHeight, rulerPaint);
    // Each handle is a filled circle followed by an outline in handleStrokeColor; the outline pass
    // leaves the paint in STROKE style with that color, so style and color are set again before
    // every handle.
    guidePaint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(leftGuideX, rulerHeight, handleRadius, guidePaint);
    guidePaint.setStyle(Paint.Style.STROKE);
    guidePaint.setColor(handleStrokeColor);
    canvas.drawCircle(leftGuideX, rulerHeight, handleRadius, guidePaint);
    labelPaint.getTextBounds("0", 0, 1, rect);
    // Adding half the text bound height centres the digit vertically on the handle, whose text
    // size equals handleRadius.
    canvas.drawText("0", leftGuideX, rulerHeight + rect.height() / 2, labelPaint);

    if (rightPointerId == noPointer) {
      rulerPaint.setStrokeWidth(inactiveStrokeWidth);
      guidePaint.setStrokeWidth(inactiveStrokeWidth + 1);
      guidePaint.setColor(activeColor);
    } else {
      rulerPaint.setStrokeWidth(activeStrokeWidth);
      guidePaint.setStrokeWidth(activeStrokeWidth + 1);
      guidePaint.setColor(inactiveColor);
    }
    canvas.drawLine(rightGuideX, 0, rightGuideX, rulerHeight, rulerPaint);
    guidePaint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(rightGuideX, rulerHeight, handleRadius, guidePaint);
    guidePaint.setStyle(Paint.Style.STROKE);
    guidePaint.setColor(handleStrokeColor);
    canvas.drawCircle(rightGuideX, rulerHeight, handleRadius, guidePaint);
    // The right handle shows the unit count, the far end of the scale.
    labelPaint.getTextBounds(String.valueOf(unitTicks), 0, String.valueOf(unitTicks).length(), rect);
    canvas.drawText(String.valueOf(unitTicks), rightGuideX, rulerHeight + rect.height() / 2, labelPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final int action = MotionEventCompat.getActionMasked(event);

    switch (action) {
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_UP:
        return onPointerUp(event);
      case MotionEvent.ACTION_CANCEL:
        leftPointerId = noPointer;
        rightPointerId = noPointer;
        invalidate();
        return true;
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_DOWN:
        return onPointerDown(event);
      case MotionEvent.ACTION_MOVE:
        return onPointerMove(event);
    }
    return false;
  }

  public void setLeftGuideX(float leftGuideX) {
    LogUtil.d("RulerCalibrateView", "Setting left guide X at " + leftGuideX);
    // The 1.1 factor keeps the whole handle circle on screen, so with handleRadius 20 the guide
    // stays at least 22 px in from each edge.
    if (leftGuideX < handleRadius * 1.1) {
      leftGuideX = handleRadius * 1.1f;
      LogUtil.d("RulerCalibrateView", "Setting left guide X at 1 " + leftGuideX);
    }
    if (leftGuideX > screenWidth - handleRadius * 1.1f) {
      leftGuideX = screenWidth - handleRadius * 1.1f;
      LogUtil.d("RulerCalibrateView", "Setting left guide X at 2 " + leftGuideX);
    }
    // The gap rule runs last, so it wins over the edge bound when the right guide is near the left
    // edge.
    if (leftGuideX > rightGuideX - minGuideGap) {
      leftGuideX = rightGuideX - minGuideGap;
      LogUtil.d("RulerCalibrateView", "Setting left guide X at 3 " + leftGuideX);
    }
    this.leftGuideX = leftGuideX;
  }

  public void setRightGuideX(float rightGuideX) {
    if (rightGuideX < handleRadius * 1.1)
      rightGuideX = handleRadius * 1.1f;
    if (rightGuideX > screenWidth - handleRadius * 1.1f)
      rightGuideX = screenWidth - handleRadius * 1.1f;
    // Checked last, so keeping minGuideGap from the left guide wins over the right-edge bound.
    if (rightGuideX < leftGuideX + minGuideGap)
      rightGuideX = leftGuideX + minGuideGap;

    this.rightGuideX = rightGuideX;
  }

  public void setUnits(String units) {
    this.units = units;
    // "cm" must match exactly, while any value containing "in" counts as inches; other values
    // leave unitTicks as it was.
    if (this.units.equals("cm"))
      unitTicks = ticksPerCentimeter;
    else if (this.units.contains("in"))
      unitTicks = ticksPerInch;
    invalidate();
  }

  public void setUserDensity(float density) {
    // Reverses getUserSetDensity, so density 300 with 5 units in cm gives 300 * 5 / 2.54, about
    // 590.6 px. The span is centred, and the right guide is placed from the already clamped left
    // guide, so the span only changes if the right-edge or gap bound moves it. For any other
    // units, sizePx stays 0 and the right guide lands at the minimum gap.
    float sizePx = 0;
    if (units.equals("cm"))
      sizePx = density * ticksPerCentimeter / 2.54f;
    else if (units.contains("in"))
      sizePx = density * ticksPerInch;
    setLeftGuideX(screenWidth / 2 - sizePx / 2);
    setRightGuideX(leftGuideX + sizePx);
    invalidate();
  }
}
