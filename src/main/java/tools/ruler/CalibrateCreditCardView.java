/*
 * Draws a card-shaped fill between two draggable vertical guides whose handles sit on the line at
 * centerY, and turns the pixel distance between the guides into a density by dividing it by
 * cardScale. onTouchEvent sends down, move and up events to onPointerDown, onPointerMove and
 * onPointerUp. Those bind each guide to at most one pointer id, move it by that pointer's x minus
 * the offset taken when it was grabbed, and free it again. Every position change goes through
 * setLeftGuideX or setRightGuideX, which keep both guides on screen and at least minGuideGap
 * apart. onDraw repaints from the guide positions and pointer ids alone.
 */
package tools.ruler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import org.dalvero.zipperplus7.R;

import org.test.flashtest.util.LogUtil;

public class CalibrateCreditCardView extends View {
  private int fillColor = Color.BLUE;
  private int handleColor = Color.GRAY;
  private int activeHandleColor = Color.DKGRAY;

  private Paint fillPaint;
  private Paint strokePaint;

  /**
   * Id of the pointer holding the left guide, or noPointer while it is free; onDraw uses it to
   * pick the held or resting handle look.
   */
  private int leftPointerId;
  private float leftGuideX;
  /**
   * Gap between finger and guide at grab time, kept while dragging so the guide does not jump to
   * the finger; grabbing at x 110 with the guide at 100 stores 10, and a later move to 150 puts
   * the guide at 140.
   */
  private float leftTouchOffset;

  private int rightPointerId;
  private float rightGuideX;
  private float rightTouchOffset;

  private int screenWidth;
  private int screenHeight;
  private float centerY;
  private float edgeRadius;
  private float handleRadius;
  private float activeHandleRadius;

  /**
   * Marks a free guide; MotionEvent pointer ids are never negative, so this value cannot match a
   * real pointer.
   */
  private int noPointer = -1;
  private float touchRadius;
  private float minGuideGap;
  private float userDensity;
  private float cardScale = 3.37f;  // scale to the real size of credit card in terms of user density

  public CalibrateCreditCardView(Context context) {
    super(context);
    initAttributes(null, 0);
  }

  public CalibrateCreditCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs, 0);
  }

  public CalibrateCreditCardView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs, defStyle);
  }

  private void initAttributes(AttributeSet attrs, int defStyle) {
    // Each read falls back to the field's current value, so an unset dimension stays 0 and an
    // unset color keeps the default given on its field; the array is recycled at the end and must
    // not be read after that.
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CalibrateCreditCardView, defStyle, 0);

    screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
    screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    centerY = a.getDimension(5, centerY);
    edgeRadius = a.getDimension(6, edgeRadius);
    handleRadius = a.getDimension(2, handleRadius);
    activeHandleRadius = a.getDimension(3, activeHandleRadius);
    fillColor = a.getColor(0, fillColor);
    handleColor = a.getColor(1, handleColor);
    activeHandleColor = a.getColor(4, activeHandleColor);

    // Both guides start free at the screen's outer edges, and these raw values skip the setter
    // clamps until the first drag or setUserDensity call.
    leftPointerId = noPointer;
    leftGuideX = 0;
    rightPointerId = noPointer;
    rightGuideX = screenWidth;
    
    // Touch reach and minimum guide spacing are given in density-independent units and scaled to
    // pixels, so at density 3.0 they become 120 px and 600 px.
    touchRadius = 40 * getContext().getResources().getDisplayMetrics().density;
    minGuideGap = 200 * getContext().getResources().getDisplayMetrics().density;

    fillPaint = new Paint();
    fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(fillColor);
    fillPaint.setStyle(Paint.Style.FILL);

    strokePaint = new Paint();
    strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setColor(handleColor);
    strokePaint.setStyle(Paint.Style.FILL);

    a.recycle();
  }

  public boolean onPointerUp(MotionEvent event) {
    // Only the pointer that changed is examined; both guides are checked on their own, and the
    // result is true only if one of them was released.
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

    // A move event carries every active pointer, so each one is matched against both guide ids.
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

    // Touches at or below the bottom edge of the handles cannot grab a guide, and returning false
    // leaves the gesture unclaimed.
    if (touchOffsetY >= centerY + handleRadius)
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

  /**
   * Divides the guide span in pixels by cardScale; with the default 3.37, guides at 100 and 1111
   * give 1011 / 3.37 = 300.
   */
  public float getUserSetDensity() {
    float px = rightGuideX - leftGuideX;
    return px / cardScale;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Handles are drawn first and the card fill last, so the fill covers any part of a handle it
    // overlaps; a held guide uses activeHandleColor and activeHandleRadius.
    float radius;
    if (leftPointerId != noPointer) {
      strokePaint.setColor(activeHandleColor);
      radius = activeHandleRadius;
    } else {
      strokePaint.setColor(handleColor);
      radius = handleRadius;
    }
    canvas.drawCircle(leftGuideX, centerY, radius, strokePaint);

    if (rightPointerId != noPointer) {
      strokePaint.setColor(activeHandleColor);
      radius = activeHandleRadius;
    } else {
      strokePaint.setColor(handleColor);
      radius = handleRadius;
    }
    canvas.drawCircle(rightGuideX, centerY, radius, strokePaint);
    
    // The card fills from the top down to centerY: the two edge strips stop edgeRadius short of
    // the bottom, the middle block reaches centerY, and the two circles of edgeRadius fill the
    // gaps, which rounds the lower corners.
    Rect rect = new Rect((int)leftGuideX, 0, (int)(leftGuideX + edgeRadius), (int)(centerY - edgeRadius));
    canvas.drawRect(rect, fillPaint);

    rect = new Rect((int)(rightGuideX - edgeRadius), 0, (int)rightGuideX, (int)(centerY - edgeRadius));
    canvas.drawRect(rect, fillPaint);

    rect = new Rect((int)(leftGuideX + edgeRadius), 0, (int)(rightGuideX - edgeRadius), (int)centerY);
    canvas.drawRect(rect, fillPaint);

    canvas.drawCircle(leftGuideX + edgeRadius, centerY - edgeRadius, edgeRadius, fillPaint);

    canvas.drawCircle(rightGuideX - edgeRadius, centerY - edgeRadius, edgeRadius, fillPaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Masking drops the pointer index bits, so extra fingers go through the same down and up paths
    // as the first.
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

  public void setCardSideSize(float cardSideSize) {
    // The current density is read with the old cardScale before the scale is replaced, then the
    // guides are re-spaced with the new scale so the density is kept; density 300 with a new scale
    // of 2.125 gives a span of 637 px.
    float curUserDensity = getUserSetDensity();
    userDensity = curUserDensity;
    cardScale = cardSideSize;
    setUserDensity(userDensity);
    invalidate();
  }

  public void setLeftGuideX(float leftGuideX) {
    LogUtil.d("RulerCalibrateView", "Setting left guide X at " + leftGuideX);
    // The 1.1 factor keeps the whole handle circle on screen with a small margin, so with
    // handleRadius 20 the guide stays at least 22 px in from each edge.
    if (leftGuideX < handleRadius * 1.1) {
      leftGuideX = handleRadius * 1.1f;
      LogUtil.d("RulerCalibrateView", "Setting left guide X at 1 " + leftGuideX);
    }
    if (leftGuideX > screenWidth - handleRadius * 1.1f) {
      leftGuideX = screenWidth - handleRadius * 1.1f;
      LogUtil.d("RulerCalibrateView", "Setting left guide X at 2 " + leftGuideX);
    }
    // The gap rule runs last, so it wins over the left-edge bound when the right guide sits close
    // to that edge.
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

  public void setUserDensity(float density) {
    this.userDensity = density;
    // The span is density times cardScale, cut to whole pixels and centred on the screen; the left
    // guide is set first and clamped against the right guide's current position, and then the
    // right guide is clamped against the new left one.
    int sizePx = (int)(density * cardScale);
    int rulerCenter = screenWidth / 2;
    int desiredLeftGuide = screenWidth / 2 - sizePx / 2;
    int desiredRightGuide = rulerCenter + sizePx / 2;

    setLeftGuideX(desiredLeftGuide);
    setRightGuideX(desiredRightGuide);
    invalidate();
  }
}
