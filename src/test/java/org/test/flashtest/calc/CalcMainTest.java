/*
 * Drives the calculator screen under Robolectric and checks both the key-driven display and the
 * static CalcExpression evaluator. Each test gets a fresh CalcMain from startCalculator, then
 * either clicks key views by id through press and reads the display with line breaks removed, or
 * calls CalcExpression.evaluate and format directly. The display is expected to show thousands
 * grouping while typing, deleting, cursor insertion and paste act on the plain expression.
 * Malformed input throws IllegalArgumentException and division by zero throws ArithmeticException,
 * which on screen becomes a toast with the expression left as it was.
 */
package org.test.flashtest.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.calc.custom.CalcEditText;

@RunWith(RobolectricTestRunner.class)
public class CalcMainTest {
    private CalcMain calc;
    private CalcEditText display;

    @Before
    public void startCalculator() {
        // setup() carries the activity through create, start and resume, so its views exist before
        // any key is clicked.
        calc = Robolectric.buildActivity(CalcMain.class).setup().get();
        display = calc.findViewById(R.id.calc_display);
    }

    /**
     * Clicks each key view in the order given, so a sequence of ids types an expression left to
     * right.
     */
    private void press(int... keys) {
        for (int key : keys) {
            calc.findViewById(key).performClick();
        }
    }

    @Test
    public void keysTypeAnExpressionAndEqualsShowsItsValue() {
        press(R.id.calc_key_1, R.id.calc_key_2, R.id.calc_key_plus, R.id.calc_key_3,
                R.id.calc_key_multiply, R.id.calc_key_4);
        // × has to bind before +: 3×4 is 12 and 12+12 is 24, where plain left-to-right evaluation
        // would give 60.
        assertEquals("12+3×4", display.getTextWithoutLineBreaks());

        press(R.id.calc_key_equals);
        assertEquals("24", display.getTextWithoutLineBreaks());
    }

    @Test
    public void displayGroupsThousandsAndBackspaceAndPasteEditThePlainExpression() {
        press(R.id.calc_key_1, R.id.calc_key_2, R.id.calc_key_3, R.id.calc_key_4, R.id.calc_key_5);
        assertEquals("12,345", display.getTextWithoutLineBreaks());

        long now = SystemClock.uptimeMillis();
        // The delete key is fed a raw touch down and up pair rather than a click; one pair removes
        // one digit, so 12345 becomes 1234 and the grouping comma moves with it.
        calc.findViewById(R.id.calc_delete).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        calc.findViewById(R.id.calc_delete).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("1,234", display.getTextWithoutLineBreaks());

        // A key goes in at the cursor: after the "1" of "1,234", commas not counted.
        display.setSelection(1);
        press(R.id.calc_key_0);
        assertEquals("10,234", display.getTextWithoutLineBreaks());

        press(R.id.calc_key_clear);
        ClipboardManager clipboard = (ClipboardManager) calc.getSystemService(Context.CLIPBOARD_SERVICE);
        // The pasted text has spaces, a line break, ASCII * and / and a trailing =, and the
        // display is expected to hold only 1000×2÷4 with grouping added.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "1000 * 2\n/4 ="));
        display.onTextContextMenuItem(android.R.id.paste);
        assertEquals("1,000×2÷4", display.getTextWithoutLineBreaks());
        press(R.id.calc_key_equals);
        assertEquals("500", display.getTextWithoutLineBreaks());
    }

    @Test
    public void evaluatorKeepsPrecedenceSignsAndDecimals() {
        assertEquals("11", CalcExpression.format(CalcExpression.evaluate("2+3×4-6÷2")));
        // Equal precedence runs left to right: 8÷4 is 2 and 2÷2 is 1, where right-to-left would
        // give 4.
        assertEquals("1", CalcExpression.format(CalcExpression.evaluate("8÷4÷2")));
        assertEquals("6", CalcExpression.format(CalcExpression.evaluate("-2×-3")));
        assertEquals("0.3", CalcExpression.format(CalcExpression.evaluate("0.1+0.2")));
        // A third is cut off after 15 decimal places, and 0.1+0.2 above shows no binary
        // floating-point residue.
        assertEquals("0.333333333333333", CalcExpression.format(CalcExpression.evaluate("1÷3")));
        assertEquals("1234567", CalcExpression.format(CalcExpression.evaluate("1,234,567")));
        // A trailing operator and a doubled decimal point both count as malformed input.
        assertThrows(IllegalArgumentException.class, () -> CalcExpression.evaluate("12+"));
        assertThrows(IllegalArgumentException.class, () -> CalcExpression.evaluate("1..2"));
    }

    @Test
    public void divisionByZeroIsReportedAndTheExpressionStays() {
        assertThrows(ArithmeticException.class, () -> CalcExpression.evaluate("5÷0"));
        // Division by zero is caught even when the zero is written as 0.0 inside a longer
        // expression.
        assertThrows(ArithmeticException.class, () -> CalcExpression.evaluate("1+2÷0.0×3"));

        press(R.id.calc_key_5, R.id.calc_key_divide, R.id.calc_key_0, R.id.calc_key_equals);
        assertEquals(calc.getString(R.string.calc_error_divide_by_zero), ShadowToast.getTextOfLatestToast());
        assertEquals("5÷0", display.getTextWithoutLineBreaks());
    }
}
