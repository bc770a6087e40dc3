/*
 * Places a bitmap through an image matrix that fit() rebuilds from scratch whenever the angle,
 * zoom option, pinch factor, drag offset or view size changes. fit() rotates the bitmap's bounds
 * and picks a base scale from zoomOpt. It multiplies that by the pinch factor userScale, then
 * centres the result and clamps the drag offsets dx and dy so an oversized side never leaves a
 * gap. Each touch event goes to the scale detector first and to the drag second. resetZoom()
 * clears both whenever the picture, its angle or its option changes.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a photo turned upright by its angle (90, 180 or 270) and placed by its zoom option: 0 at
 * its own size, 1 fitted into the view (the default), 2 fitted to the view's width, 3 to its
 * height; centred. Two fingers zoom it further, one finger then moves it. While it is zoomed in,
 * its parent (a pager) may not take the touch; with setAllowParentTouchIntercept(false) never.
 */
public class TouchImageView extends AppCompatImageView {
    private int angle;
    private int zoomOpt = 1;
    private int position;
    private boolean allowParentIntercept = true;
    /**
     * Pinch factor on top of the base scale, kept between 1 and 8 by onScale; above 1 the picture
     * counts as zoomed in.
     */
    private float userScale = 1f;
    /**
     * Drag offsets from the centred or top-aligned position; fit() rewrites them to the amount
     * actually applied after clamping.
     */
    private float dx, dy;
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the running factor by this gesture step; for example 1.5 times a step
                // of 0.5 gives 0.75, which is held at 1.
                userScale = Math.max(1f, Math.min(8f, userScale * detector.getScaleFactor()));
                fit();
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap, int angle) {
        this.angle = angle;
        // The MATRIX scale type is needed for setImageMatrix in fit() to take effect.
        setScaleType(ScaleType.MATRIX);
        super.setImageBitmap(bitmap);
        resetZoom();
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
        resetZoom();
    }

    public void setImageZoomOpt(int zoomOpt) {
        this.zoomOpt = zoomOpt;
        resetZoom();
    }

    public int getImageZoomOpt() {
        return zoomOpt;
    }

    /** The page this view shows in its pager. */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setAllowParentTouchIntercept(boolean allow) {
        allowParentIntercept = allow;
    }

    private void resetZoom() {
        userScale = 1f;
        dx = dy = 0;
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        if (getParent() != null) {
            // Asks the pager to keep out while zoomed, so a drag pans instead of turning the page;
            // this is recomputed on every event, so zooming back to 1 lets the pager in again.
            getParent().requestDisallowInterceptTouchEvent(!allowParentIntercept || userScale > 1f);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch or at base zoom; the last position is still updated
                // below, so the first move after a pinch does not jump.
                if (userScale > 1f && !scaleDetector.isInProgress()) {
                    dx += event.getX() - lastX;
                    dy += event.getY() - lastY;
                    fit();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        super.onTouchEvent(event);
        // Returning true keeps the following move and up events coming to this view.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // fit() returns early while the size is zero, so the first layout is where the matrix is
        // first built.
        fit();
    }

    private void fit() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Rotating the bounds around their centre gives the upright box: a 400×300 bitmap at 90
        // becomes a 300×400 box with left 50 and top -50.
        RectF src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        Matrix m = new Matrix();
        m.setRotate(angle, src.centerX(), src.centerY());
        m.mapRect(src);
        float scale = 1f;
        if (zoomOpt == 1) {
            scale = Math.min(getWidth() / src.width(), getHeight() / src.height());
        } else if (zoomOpt == 2) {
            scale = getWidth() / src.width();
        } else if (zoomOpt == 3) {
            scale = getHeight() / src.height();
        }
        scale *= userScale;
        // Moves the rotated box to the origin before scaling. For the box above in a 600×600 view
        // with option 1, scale is min(2, 1.5) = 1.5, giving 450×600 drawn at left 75, top 0.
        m.postTranslate(-src.left, -src.top);
        m.postScale(scale, scale);
        float w = src.width() * scale, h = src.height() * scale;
        // centred (a page fitted to the width starts at its top); a drag moves a side larger
        // than the view no further than its edges
        float left = w <= getWidth() ? (getWidth() - w) / 2 : clamp((getWidth() - w) / 2 + dx, getWidth() - w);
        float top = h <= getHeight() ? (getHeight() - h) / 2 : clamp((zoomOpt == 2 ? 0 : (getHeight() - h) / 2) + dy, getHeight() - h);
        // Storing the clamped offset back keeps further drags from piling up past an edge, and
        // zeroes it for a side that fits.
        dx = w <= getWidth() ? 0 : left - (getWidth() - w) / 2;
        dy = h <= getHeight() ? 0 : top - (zoomOpt == 2 ? 0 : (getHeight() - h) / 2);
        m.postTranslate(left, top);
        setImageMatrix(m);
    }

    private static float clamp(float value, float min) {
        // Keeps value between min, which is negative or zero for an oversized side, and 0.
        return Math.max(min, Math.min(0, value));
    }
}
