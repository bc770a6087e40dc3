package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a photo turned upright by its EXIF angle (90, 180 or 270) and fitted, centred, into the
 * view.
 */
public class TouchImageView extends AppCompatImageView {
    private int angle;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap, int angle) {
        this.angle = angle;
        setScaleType(ScaleType.MATRIX);
        super.setImageBitmap(bitmap);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        RectF src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        Matrix m = new Matrix();
        m.setRotate(angle, src.centerX(), src.centerY());
        m.mapRect(src);
        Matrix fitting = new Matrix();
        fitting.setRectToRect(src, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        m.postConcat(fitting);
        setImageMatrix(m);
    }
}
