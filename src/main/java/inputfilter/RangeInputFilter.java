package inputfilter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a text field hold only whole numbers from min to max: an edit whose result is not such a
 * number is refused. An empty field stays allowed, and so does a number that can still grow into
 * the range (typing "1" on the way to "12" when min is 10).
 */
public class RangeInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public RangeInputFilter(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.isEmpty()) {
            return null;
        }
        try {
            long value = Long.parseLong(result);
            if (value <= max && (value >= min || result.length() < String.valueOf(min).length())) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        return "";
    }
}
