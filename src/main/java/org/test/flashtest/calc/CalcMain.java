/*
 * The calculator screen. The display (calc.custom.CalcEditText) shows the expression with its
 * numbers grouped by thousands; the keys insert their own text at the cursor, the backspace key
 * (DeleteButton) removes the character before it, "=" replaces the expression with its value and
 * "C" clears it. Editing works on the plain expression (no grouping commas, no line breaks), which
 * is then regrouped and shown again with the cursor kept after the same character.
 */
package org.test.flashtest.calc;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.calc.custom.CalcEditText;
import org.test.flashtest.calc.custom.DeleteButton;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ToastUtil;

public class CalcMain extends MyAppCompatActivity implements View.OnClickListener, DeleteButton.DeleteListener {

    private CalcEditText display;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calc_main);
        display = findViewById(R.id.calc_display);
        // The keypad types, so the soft keyboard stays down while the cursor can still be placed.
        display.setShowSoftInputOnFocus(false);
        ((DeleteButton) findViewById(R.id.calc_delete)).setOnDeleteListener(this);
        bindKeys(findViewById(R.id.calc_keypad));
    }

    private void bindKeys(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                bindKeys((ViewGroup) child);
            } else if (child instanceof Button) {
                child.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.calc_key_equals) {
            calculate();
        } else if (v.getId() == R.id.calc_key_clear) {
            setExpression("", 0);
        } else {
            String key = ((Button) v).getText().toString();
            String plain = plainExpression();
            int cursor = plainCursor();
            setExpression(plain.substring(0, cursor) + key + plain.substring(cursor), cursor + key.length());
        }
    }

    @Override
    public void onDelete() {
        String plain = plainExpression();
        int cursor = plainCursor();
        if (cursor > 0) {
            setExpression(plain.substring(0, cursor - 1) + plain.substring(cursor), cursor - 1);
        }
    }

    @Override
    public void onPress() {
    }

    @Override
    public void onRelease() {
    }

    /**
     * Called by the display after a paste with its whole text: only what the keys could have typed
     * stays, '*' and '/' become '×' and '÷'.
     */
    public void onTextPasted(String text) {
        String plain = text.replace('*', '×').replace('/', '÷').replaceAll("[^0-9.+\\-×÷]", "");
        setExpression(plain, plain.length());
    }

    private void calculate() {
        String plain = plainExpression();
        if (plain.isEmpty()) {
            return;
        }
        try {
            String result = CalcExpression.format(CalcExpression.evaluate(plain));
            setExpression(result, result.length());
        } catch (ArithmeticException e) {
            ToastUtil.show(this, R.string.calc_error_divide_by_zero);
        } catch (IllegalArgumentException e) {
            ToastUtil.show(this, R.string.calc_error_expression);
        }
    }

    private String plainExpression() {
        return display.getTextWithoutLineBreaks().replace(",", "");
    }

    /**
     * The cursor as an index into plainExpression(): the grouping commas before it are not
     * counted. Without a cursor it is the end.
     */
    private int plainCursor() {
        String shown = display.getTextWithoutLineBreaks();
        int cursor = display.getSelectionStartWithoutLineBreaks();
        if (cursor < 0 || cursor > shown.length()) {
            cursor = shown.length();
        }
        int commas = 0;
        for (int i = 0; i < cursor; i++) {
            if (shown.charAt(i) == ',') {
                commas++;
            }
        }
        return cursor - commas;
    }

    private void setExpression(String plain, int cursor) {
        String shown = CalcEditText.formatNumber(plain);
        display.setText(shown);
        // The index in the grouped text just after the cursor-th plain character.
        int index = 0;
        for (int count = 0; index < shown.length() && count < cursor; index++) {
            if (shown.charAt(index) != ',') {
                count++;
            }
        }
        display.setSelection(display.toRawIndex(index));
    }
}
