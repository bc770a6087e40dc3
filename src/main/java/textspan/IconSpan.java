/*
 * A drawable resource drawn in place of a character of a text, e.g. the 24 dp icon before a menu
 * title.
 */
package textspan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

public class IconSpan extends ImageSpan {

    public IconSpan(Context context, int drawableRes) {
        super(icon(context, drawableRes), ALIGN_BOTTOM);
    }

    private static Drawable icon(Context context, int drawableRes) {
        Drawable d = ContextCompat.getDrawable(context, drawableRes);
        int size = (int) (24 * context.getResources().getDisplayMetrics().density);
        d.setBounds(0, 0, size, size);
        return d;
    }
}
