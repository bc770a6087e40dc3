package levelengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.util.Locale;

import levelprefs.DisplayType;
import levelprefs.Viscosity;
import levelsensor.SensorType;

/**
 * Draws the bubble level on a surface, one frame at a time on the given handler's thread: a round
 * level when the device lies flat, a tube along the lower edge when it stands on an edge. Each
 * frame the bubble moves toward the latest reading by the viscosity's share, and the reading is
 * written below the level (when showAngle) in degrees or percent. With lock set, a touch holds the
 * current reading until the next touch. Economy mode draws fewer frames.
 */
public class BubbleEngine implements Runnable {

    private static final long FRAME_MS = 40;
    private static final long ECONOMY_FRAME_MS = 200;
    /** The tilt at which the bubble reaches the end of the level. */
    private static final float FULL_SCALE_DEGREES = 10;

    private static final int BACKGROUND_COLOR = 0xFF263238;
    private static final int LEVEL_COLOR = 0xFFC0CA33;
    private static final int BUBBLE_COLOR = 0xFFF1F8E9;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final int HELD_TEXT_COLOR = 0xFFFF7043;

    private final SurfaceHolder holder;
    private final Handler handler;
    private final boolean showAngle;
    private final DisplayType displayType;
    private final Viscosity viscosity;
    private final boolean lock;
    private final boolean economy;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int width;
    private int height;
    private SensorType type = SensorType.FLAT;
    private float roll;
    private float pitch;
    /** Where the bubble is drawn, in degrees; it follows roll and pitch frame by frame. */
    private float bubbleRoll;
    private float bubblePitch;
    private boolean held;
    private boolean paused;
    private boolean released;

    public BubbleEngine(SurfaceHolder holder, Context context, Handler handler, int width, int height,
                        boolean showAngle, DisplayType displayType, Viscosity viscosity, boolean lock, boolean economy) {
        this.holder = holder;
        this.handler = handler;
        this.width = width;
        this.height = height;
        this.showAngle = showAngle;
        this.displayType = displayType;
        this.viscosity = viscosity;
        this.lock = lock;
        this.economy = economy;
        this.density = context.getResources().getDisplayMetrics().density;
        handler.post(this);
    }

    public void setSensorValues(SensorType type, float azimuth, float roll, float pitch) {
        if (held) {
            return;
        }
        if (type != this.type) {
            // A new position draws a different level: the bubble starts where the reading is.
            bubbleRoll = roll;
            bubblePitch = pitch;
        }
        this.type = type;
        this.roll = roll;
        this.pitch = pitch;
    }

    public void onTouchDown(int x, int y) {
        if (lock) {
            held = !held;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        handler.removeCallbacks(this);
        if (!paused && !released) {
            handler.post(this);
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void release() {
        released = true;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (paused || released) {
            return;
        }
        bubbleRoll += (roll - bubbleRoll) * viscosity.step;
        bubblePitch += (pitch - bubblePitch) * viscosity.step;
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            try {
                draw(canvas);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }
        handler.postDelayed(this, economy ? ECONOMY_FRAME_MS : FRAME_MS);
    }

    private void draw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        float cx = width / 2f, cy = height / 2f;
        float size = Math.min(width, height) * 0.4f;
        float bubbleRadius = size * 0.15f;
        float dx = 0, dy = 0;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LEVEL_COLOR);
        if (type == SensorType.FLAT) {
            canvas.drawCircle(cx, cy, size, paint);
            dx = offset(bubbleRoll, size - bubbleRadius);
            dy = -offset(bubblePitch, size - bubbleRadius);
            // Keep the bubble inside the circle when both axes are past full scale.
            float distance = (float) Math.hypot(dx, dy);
            if (distance > size - bubbleRadius) {
                dx *= (size - bubbleRadius) / distance;
                dy *= (size - bubbleRadius) / distance;
            }
        } else if (type == SensorType.PORTRAIT) {
            canvas.drawRoundRect(new RectF(cx - size, cy - bubbleRadius * 1.5f, cx + size, cy + bubbleRadius * 1.5f), bubbleRadius, bubbleRadius, paint);
            dx = offset(bubbleRoll, size - bubbleRadius);
        } else {
            canvas.drawRoundRect(new RectF(cx - bubbleRadius * 1.5f, cy - size, cx + bubbleRadius * 1.5f, cy + size), bubbleRadius, bubbleRadius, paint);
            dy = -offset(bubbleRoll, size - bubbleRadius);
        }
        paint.setColor(BUBBLE_COLOR);
        canvas.drawCircle(cx + dx, cy + dy, bubbleRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawCircle(cx, cy, bubbleRadius * 1.2f, paint);

        if (showAngle) {
            String text = type == SensorType.FLAT ? format(roll) + "   " + format(pitch) : format(roll);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(held ? HELD_TEXT_COLOR : TEXT_COLOR);
            paint.setTextSize(32 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, cx, cy + size + 48 * density, paint);
        }
    }

    /** The bubble's distance from the centre for an angle, up to the end of the level. */
    private static float offset(float degrees, float range) {
        return Math.max(-1, Math.min(1, degrees / FULL_SCALE_DEGREES)) * range;
    }

    private String format(float degrees) {
        if (displayType == DisplayType.INCLINATION) {
            return String.format(Locale.US, "%.1f%%", Math.abs(Math.tan(Math.toRadians(degrees))) * 100);
        }
        return String.format(Locale.US, "%.1f\u00b0", Math.abs(degrees));
    }
}
