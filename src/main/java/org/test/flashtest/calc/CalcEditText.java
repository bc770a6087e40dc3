/*
 * A calculator input field that reacts to context-menu paste by right-aligning its parent layout
 * and passing the whole text to a CalcMain context; its cut and copy hooks do nothing. It also
 * offers a static formatter that puts comma separators into every run of digits and dots inside
 * any text.
 */
package org.test.flashtest.calc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.StringTokenizer;

public class CalcEditText extends AutofitEditText {


    public void onCut() {

    }

    public void onCopy() {

    }

    /**
     * This runs after the base class has inserted the pasted text, so getText() already holds the
     * result. The parent is cast to LinearLayout, so this view must sit in one. The text is handed
     * on only when the context is a CalcMain.
     */
    public void onPaste() {
        // align content to the right
        ((LinearLayout) getParent()).setGravity(Gravity.RIGHT);
        this.invalidate();
        if(getContext() != null && getContext() instanceof CalcMain) {
            ((CalcMain)getContext()).handlePastedText(getText().toString());
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The base class carries out the menu action first, and its result is returned unchanged;
        // the hooks only react afterwards.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id) {
            case android.R.id.cut:
                onCut();
                break;
            case android.R.id.copy:
                onCopy();
                break;
            case android.R.id.paste:
                onPaste();
                break;
        }
        return consumed;
    }

    @Override
    public void setSelection(int start, int stop) {
        super.setSelection(start, stop);
    }

    @Override
    public void setSelection(int pos) {
        super.setSelection(pos);
    }

    /**
     * Splits one run of digits and dots at the dot and groups only the integer part. For example,
     * "1234567.89" gives "1,234,567" followed by ".89". The input must be non-empty, since the
     * character at its last index is read.
     */
    private static String addGroupingSeparators(String num) {
        StringTokenizer st = new StringTokenizer(num, ".");
        String left;
        String right;
        if (st.countTokens() > 1) {
            left = st.nextToken();
            right = st.nextToken();
        } else {
            left = num;
            right = "";
        }

        String temp = "";
        int i = left.length() - 1;
        // A run such as "1234." yields a single token, so left still ends in the dot. The dot is
        // set aside and grouping starts one character earlier, giving "1,234.".
        if (left.charAt(left.length() - 1) == '.') {
            temp = ".";
            i = left.length() - 2;
        }
        int cnt = 0;

        for (; i >= 0; i--) {
            // The comma is added only before a fourth digit is prepended, so "123" stays "123" and
            // never gets a leading comma.
            if (cnt == 3) {
                temp = "," + temp;
                cnt = 0;
            }
            temp = "" + left.charAt(i) + temp;
            // A non-digit, such as the leading dots of "..5", restarts the count, so commas fall
            // only between digits.
            if (left.charAt(i) >= '0' && left.charAt(i) <= '9') {
                cnt++;
            } else {
                cnt = 0;
            }
        }
        if (right.length() > 0)
            temp = temp + "." + right;
        return temp;
    }

    /**
     * Returns Formated String with digit groups separated by thousand
     * separator e.g. 12345678 -> 12,345,678
     */
    public static String formatNumbersInText(String in) {
        StringBuilder out = new StringBuilder();
        StringBuilder tmp = new StringBuilder();

        // Each non-number character first flushes the pending run through addGroupingSeparators
        // and is then copied as is. For example, "12345+6789" gives "12,345+6,789".
        for (int i = 0; i < in.length(); i++) {
            char cur = in.charAt(i);
            if ((cur >= '0' && cur <= '9') || cur == '.') {
                tmp.append(cur);
            } else {
                if (tmp.length() > 0) {
                    out.append(addGroupingSeparators(tmp.toString()));
                    tmp.delete(0, tmp.length());
                }
                out.append(cur);
            }
        }
        // The text may end inside a number, so the last run is flushed here.
        if (tmp.length() > 0) {
            out.append(addGroupingSeparators(tmp.toString()));
        }
        return out.toString();
    }


////////////////////////////////////////////////////////////////////////////
//  Constructor
////////////////////////////////////////////////////////////////////////////

    public CalcEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalcEditText(Context context) {
        super(context);
    }
}
