/*
 * Holds the colour as hue, saturation, value and alpha, and keeps an ARGB int in step with them.
 * setColor converts an incoming colour to those values. onTouchEvent maps finger positions in the
 * square, hue bar or alpha bar back to them, and onDraw paints gradients and markers from them.
 * The layout rectangles come from onSizeChanged, which onDraw also reruns on every draw. A
 * setColor call with callback true and every handled touch report the colour to the single
 * listener.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The colour wheel page of the colour picker: a saturation/value square, a hue bar at its right
 * and, when shown, an alpha bar below. Dragging in any of them changes the colour and tells the
 * listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * These are the areas a drag can track. NONE hands the event to View's own handling.
     */
    private static final int NONE = 0, SQUARE = 1, HUE = 2, ALPHA = 3;

    private final float density;
    private final float barSize;
    private final float spacing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float hue = 0f;
    /**
     * Saturation 0 and value 1 give white, which matches the starting colour field.
     */
    private float sat = 0f;
    private float val = 1f;
    private int alpha = 0xff;
    /** The colour as set or picked; kept whole so that a colour set is given back unchanged. */
    private int color = Color.WHITE;
    private boolean alphaSliderVisible = false;
    /**
     * This is chosen on ACTION_DOWN and kept for the whole drag, even when the finger leaves that
     * area.
     */
    private int tracking = NONE;
    private OnColorChangedListener listener;

    private final RectF squareRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // Bar width and gap scale with screen density: at density 2 the bars are 60 px wide and 20
        // px apart.
        barSize = 30 * density;
        spacing = 10 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.DKGRAY);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Distance kept free around the drawing, so that the panels beside it can line up. */
    public float getDrawingOffset() {
        return 6 * density;
    }

    public int getColor() {
        return color;
    }

    public int getAlphaValue() {
        return alpha;
    }

    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        // With the alpha bar hidden the alpha is forced opaque, so 0x80336699 is stored as
        // 0xFF336699. With the bar shown, the given alpha is kept.
        alpha = alphaSliderVisible ? Color.alpha(color) : 0xff;
        this.color = (color & 0x00ffffff) | (alpha << 24);
        invalidate();
        // With callback false the colour changes silently. The dialog passes true so that its
        // new-colour panel and hex text follow.
        if (callback && listener != null) {
            listener.onColorChanged(getColor());
        }
    }

    public boolean getAlphaSliderVisible() {
        return alphaSliderVisible;
    }

    public void setAlphaSliderVisible(boolean visible) {
        if (alphaSliderVisible != visible) {
            alphaSliderVisible = visible;
            // Hiding the bar resets the alpha to opaque. requestLayout lets onMeasure drop the
            // alpha row's height.
            if (!visible) {
                alpha = 0xff;
                color |= 0xff000000;
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (260 * density);
        }
        // The square's side is the width minus both offsets, one gap and the hue bar. At density 1
        // and width 260 that is 260-12-10-30=208, so the height is 220, or 260 with the alpha row.
        float square = width - 2 * getDrawingOffset() - spacing - barSize;
        float extra = alphaSliderVisible ? spacing + barSize : 0;
        setMeasuredDimension(width, (int) (square + extra + 2 * getDrawingOffset()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float o = getDrawingOffset();
        // The square and the hue bar end above the alpha row only while that row is shown.
        // alphaRect is always set but is only drawn and hit-tested when the bar is visible.
        float bottom = alphaSliderVisible ? h - o - barSize - spacing : h - o;
        squareRect.set(o, o, w - o - barSize - spacing, bottom);
        hueRect.set(w - o - barSize, o, w - o, bottom);
        alphaRect.set(o, h - o - barSize, w - o, h - o);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputes the rectangles from the current size and alpha setting, so they do not wait
        // for an onSizeChanged call.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
        Shader valShader = new LinearGradient(0, squareRect.top, 0, squareRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader satShader = new LinearGradient(squareRect.left, 0, squareRect.right, 0, Color.WHITE, pure, Shader.TileMode.CLAMP);
        // Multiplying a vertical white-to-black ramp by a horizontal white-to-pure-hue ramp gives
        // value falling downward and saturation rising across.
        paint.setShader(new ComposeShader(valShader, satShader, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(squareRect, paint);
        canvas.drawRect(squareRect, framePaint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            // The stops run from 360 down to 0 degrees, so red sits at both ends and hue 360 is at
            // the top, matching the marker and touch maths.
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        }
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        canvas.drawRect(hueRect, framePaint);
        paint.setShader(null);

        float sx = squareRect.left + sat * squareRect.width();
        // Saturation maps left to right and value from 1 at the top to 0 at the bottom. Sat 0.5
        // and val 0.25 put the marker mid-width, three quarters down.
        float sy = squareRect.top + (1f - val) * squareRect.height();
        canvas.drawCircle(sx, sy, 5 * density, framePaint);
        float hy = hueRect.top + (1f - hue / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left, hy - 2 * density, hueRect.right, hy + 2 * density, framePaint);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(new float[]{hue, sat, val});
            // Fades the opaque colour from transparent at the left to full at the right. Alpha 255
            // puts the marker on the right edge.
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00ffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            paint.setShader(null);
            canvas.drawRect(alphaRect, framePaint);
            float ax = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(ax - 2 * density, alphaRect.top, ax + 2 * density, alphaRect.bottom, framePaint);
        }
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (squareRect.contains(x, y)) {
                tracking = SQUARE;
            } else if (hueRect.contains(x, y)) {
                tracking = HUE;
            } else if (alphaSliderVisible && alphaRect.contains(x, y)) {
                tracking = ALPHA;
            } else {
                tracking = NONE;
            }
        }
        if (tracking == SQUARE) {
            // clamp pins drags outside the square to its nearest edge instead of giving values
            // below 0 or above 1.
            sat = clamp((x - squareRect.left) / squareRect.width());
            val = 1f - clamp((y - squareRect.top) / squareRect.height());
        } else if (tracking == HUE) {
            // The top of the bar is 360 and the bottom 0, so a touch a quarter of the way down
            // gives 270.
            hue = 360f * (1f - clamp((y - hueRect.top) / hueRect.height()));
        } else if (tracking == ALPHA) {
            // Runs from 0 at the left edge to 255 at the right. Halfway gives 127.5, which rounds
            // to 128.
            alpha = Math.round(255 * clamp((x - alphaRect.left) / alphaRect.width()));
        } else {
            // A touch that starts outside every area reports nothing and goes to View's handling.
            return super.onTouchEvent(event);
        }
        // Reset after this event's position has been applied, so the point where the finger lifts
        // still counts.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            tracking = NONE;
        }
        // Rebuilt from HSV, so a drag replaces the exact colour that setColor kept.
        color = Color.HSVToColor(alpha, new float[]{hue, sat, val});
        invalidate();
        if (listener != null) {
            listener.onColorChanged(color);
        }
        return true;
    }
}
