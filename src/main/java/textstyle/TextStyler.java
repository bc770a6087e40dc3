/*
 * Wraps the text in a SpannableString and lays over its whole length one StyleSpan for the
 * bold/italic combination and, when asked, an UnderlineSpan; a null text comes back as null.
 */
package textstyle;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Makes a text bold, italic and/or underlined with spans that also pass through RemoteViews.
 */
public class TextStyler {

    public CharSequence applyStyle(CharSequence text, boolean bold, boolean italic, boolean underline) {
        if (text == null) {
            return null;
        }
        SpannableString styled = new SpannableString(text);
        int style = Typeface.NORMAL;
        // Both flags together become the single BOLD_ITALIC style, so one span carries the pair;
        // with neither flag the style stays NORMAL and no StyleSpan is added.
        if (bold && italic) {
            style = Typeface.BOLD_ITALIC;
        } else if (bold) {
            style = Typeface.BOLD;
        } else if (italic) {
            style = Typeface.ITALIC;
        }
        if (style != Typeface.NORMAL) {
            styled.setSpan(new StyleSpan(style), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (underline) {
            styled.setSpan(new UnderlineSpan(), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return styled;
    }
}
