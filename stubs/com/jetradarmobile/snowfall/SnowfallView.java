/*
 * Stand-in for the android-snowfall library's SnowfallView (served only by JitPack), written from
 * the editor's calls alone: restartFalling() lets white flakes fall from the top at random speeds
 * and drift; stopFalling() lets the flakes on screen fall out and sends no new ones.
 */
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SnowfallView extends View {
    private static final int FLAKES = 60;
    private final float[] x = new float[FLAKES], y = new float[FLAKES], speed = new float[FLAKES], size = new float[FLAKES];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private boolean falling;
    private boolean started;

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
    }

    public void restartFalling() {
        falling = true;
        started = false;
        invalidate();
    }

    public void stopFalling() {
        falling = false;
    }

    private void drop(int i, boolean anywhere) {
        size[i] = 2 + random.nextFloat() * 6;
        speed[i] = 2 + random.nextFloat() * 6;
        x[i] = random.nextFloat() * getWidth();
        y[i] = anywhere ? random.nextFloat() * getHeight() : -size[i];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0 || getHeight() == 0) return;
        if (!started) {
            for (int i = 0; i < FLAKES; i++) drop(i, true);
            started = true;
        }
        boolean onScreen = false;
        for (int i = 0; i < FLAKES; i++) {
            if (y[i] > getHeight() + size[i]) {
                if (!falling) continue;
                drop(i, false);
            }
            y[i] += speed[i];
            x[i] += (random.nextFloat() - 0.5f) * 2;
            canvas.drawCircle(x[i], y[i], size[i], paint);
            onScreen = true;
        }
        if (onScreen) postInvalidateOnAnimation();
    }
}
