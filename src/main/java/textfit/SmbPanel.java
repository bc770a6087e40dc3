/*
 * Text fitting for FitTextView and FitTextButton: adjustTextSize picks the largest size between
 * the bounds at which the view's text fits the width in the given number of lines, and
 * adjustToHeight then shrinks it, one pixel at a time down to the floor, while the measured view
 * is taller than the space it has.
 */
package textfit;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

public class SmbPanel {

    public static void adjustTextSize(TextView view, int availWidth, float maxSize, float minSize, int maxLines) {
        CharSequence text = view.getText();
        if (availWidth <= 0 || text == null || text.length() == 0) {
            return;
        }
        TextPaint paint = new TextPaint(view.getPaint());
        float lo = minSize, hi = maxSize;
        if (fits(paint, text, availWidth, hi, maxLines)) {
            lo = hi;
        } else {
            // the largest size that fits, to half a pixel
            while (hi - lo > 0.5f) {
                float mid = (lo + hi) / 2f;
                if (fits(paint, text, availWidth, mid, maxLines)) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
        }
        if (view.getTextSize() != lo) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        }
    }

    public static void adjustToHeight(TextView view, float minSize, int availHeight, Runnable remeasure) {
        if (availHeight <= 0) {
            return;
        }
        remeasure.run();
        while (view.getMeasuredHeight() > availHeight && view.getTextSize() - 1f >= minSize) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() - 1f);
            remeasure.run();
        }
    }

    private static boolean fits(TextPaint paint, CharSequence text, int width, float size, int maxLines) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        if (layout.getLineCount() > maxLines) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        return true;
    }
}
