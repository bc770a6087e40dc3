/*
 * Input filter that drops every character outside 7-bit ASCII, so a zip password holds only
 * characters that every unzip tool reads the same way.
 */
package filter;

import android.text.InputFilter;
import android.text.Spanned;

public class AsciiInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c < 0x20 || c > 0x7e) {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        // null keeps the typed text as it is
        return kept;
    }
}
