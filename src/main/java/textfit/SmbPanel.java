package textfit;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Fits a TextView's text into a width: the largest text size between the bounds at which the text
 * takes no more than maxLines lines there (the smallest bound when none does); adjustToHeight then
 * shrinks it a pixel at a time, down to the floor, while the measured view is taller than its room.
 */
public class SmbPanel {

    /** sizes in pixels */
    public static void adjustTextSize(TextView view, int availableWidth, float maxSize, float minSize, int maxLines) {
        CharSequence text = view.getText();
        TextPaint paint = new TextPaint(view.getPaint());
        float size = maxSize;
        while (size > minSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            if (layout.getLineCount() <= maxLines) {
                break;
            }
            size = Math.max(minSize, size - 1);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /** remeasure measures the view again after each step; an availableHeight of 0 means no limit. */
    public static void adjustToHeight(TextView view, float minSize, int availableHeight, Runnable remeasure) {
        if (availableHeight <= 0) {
            return;
        }
        remeasure.run();
        while (view.getMeasuredHeight() > availableHeight && view.getTextSize() - 1f >= minSize) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() - 1f);
            remeasure.run();
        }
    }
}
