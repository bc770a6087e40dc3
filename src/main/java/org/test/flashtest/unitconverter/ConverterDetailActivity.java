/*
 * A unit-converter screen with its own keypad. The typed number lives as text in valueField. Each
 * key runs it through a string helper (append digit or point, delete, negate, clear), regroups it
 * with formatNumber, writes it back and calls updateResult. updateResult converts the value from
 * the source unit to the target unit through the UnitConverter built by loadUnits. The spinners
 * change sourceUnitId and targetUnitId and recompute, and the All key lists the value in every
 * other unit.
 */
package org.test.flashtest.unitconverter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.CrashlyticsUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import yi.ConverterFactory;
import yi.NumberInputs;
import yi.UnitConverter;

public class ConverterDetailActivity extends MyAppCompatActivity implements View.OnClickListener {

    /**
     * Read from the intent with the field's own 0 as the default, so a missing extra leaves 0 and
     * onCreate finishes.
     */
    private int typeId;
    private String caption;
    private UnitConverter converter;
    /**
     * These hold unit ids, not spinner positions. converter.indexOfUnit maps an id to its
     * position, and unitIds maps a position back to an id.
     */
    private int sourceUnitId;
    private int targetUnitId;
    /**
     * Parallel arrays from the converter: unitNames[i] labels unitIds[i]. Both spinners and the
     * All dialog index them by the same position.
     */
    private String[] unitNames;
    private int[] unitIds;

    private Spinner sourceSpinner;
    private Spinner targetSpinner;
    private TextView valueField;

    /**
     * The zero key. It is a group holding button0Label, and a click on it enters digit 0.
     */
    private ViewGroup buttonGroup;
    private TextView button0Label;
    private TextView button1;
    private TextView button2;
    private TextView button3;
    private TextView button4;
    private TextView button5;
    private TextView button6;
    private TextView button7;
    private TextView button8;
    private TextView button9;
    private TextView buttonClear;
    private View buttonClearEntry;
    private TextView buttonInverse;
    private TextView buttonPoint;
    private TextView buttonAll;
    private TextView resultField;

    /**
     * When true, buildViews tints the spinners and paints the value and result text white.
     */
    private boolean whiteText = false;
    /**
     * Time of the last handled All click, used to ignore a repeat click within 500 ms.
     */
    private long lastAllClickTime;

    /**
     * Groups the integer part by thousands and keeps up to nine fraction digits. For example,
     * 1234567.5 becomes 1,234,567.5 where the locale uses comma grouping.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###.#########");
    private boolean unusedFlag = false;


    /**
     * Fades the All key in over one second, then out over the next second. AnimationSet(false)
     * lets each half keep its own interpolator.
     */
    private void fadeHint() {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);

        buttonAll.startAnimation(animation);
        buttonAll.setTag(0);
    }

    private void loadUnits(int typeId) {
        // The radix character comes from a string resource. It is set globally in NumberInputs
        // before any input is parsed or normalized.
        char radix = getString(R.string.converter_radix_point).charAt(0);
        NumberInputs.setRadixPoint(radix);

        ConverterFactory.isKorean = AppSettings.getInstance().isKorean;
        converter = new ConverterFactory().create(typeId);
        unitNames = converter.getUnitNames(this);
        unitIds = converter.getUnitIds();

        // These defaults become the initial selections of the two spinners in buildViews.
        sourceUnitId = converter.getDefaultSourceUnit();
        targetUnitId = converter.getDefaultTargetUnit();
    }

    private void showUnitsDialog(String targetValue, String[] units) {
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);
        builder.setTitle(targetValue);

        // Picking an item only closes the dialog; the list is for display only.
        builder.setItems(units, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(R.string.cancel_btn, (dialog, which) -> dialog.dismiss());

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * An empty value clears the result. A lone minus sign, left by negating zero, keeps the
     * previous result because it is not a number yet. Otherwise the value has its commas stripped,
     * is normalized and converted, and the result is regrouped. A NumberFormatException with a
     * message is shown as a toast and reported through CrashlyticsUtil, and the old result then
     * stays.
     */
    private void updateResult() {
        String original = valueField.getText().toString();
        if (TextUtils.isEmpty(original)) {
            resultField.setText("");
            return;
        }
        if ("-".equals(original))
            return;

        try {
            String value = stripCommas(original);
            value = NumberInputs.normalize(value);
            String result = converter.convert(sourceUnitId, targetUnitId, value);
            result = formatNumber(result);
            resultField.setText(result);

        } catch (NumberFormatException e) {
            if (StringUtils.isNotNull(e.getMessage())) {
                ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
                CrashlyticsUtil.sendErrorMsg(e.getMessage());
            }
        }
    }

    /**
     * Regroups a partly typed number while keeping it intact. The sign and a trailing point are
     * taken off, the rest is parsed and formatted, then both are put back: "-1234." becomes
     * "-1,234." and "-." becomes "-". Text that Double.parseDouble rejects, such as a fraction, is
     * returned unchanged.
     */
    private String formatNumber(String original) {
        if (TextUtils.isEmpty(original) || "-".equals(original))
            return original;
        try {
            String value = original.replace(",", "");
            boolean negative = value.startsWith("-");
            if (negative)
                value = value.substring(1);
            boolean endPoint = value.endsWith(".");
            if (endPoint)
                value = value.substring(0, value.length() - 1);
            if (TextUtils.isEmpty(value)) {
                if (negative)
                    return "-";
                return "";
            }
            double temp = Double.parseDouble(value);
            // Typed fraction digits stay, zeros too: "1.0" must not turn into "1" before the 5 of
            // "1.05" is typed.
            DecimalFormat format = (DecimalFormat) decimalFormat.clone();
            int point = value.indexOf('.');
            format.setMinimumFractionDigits(point < 0 ? 0 : Math.min(9, value.length() - point - 1));
            String result = format.format(temp);
            if (endPoint)
                result += ".";
            if (negative)
                result = "-" + result;
            return result;
        } catch (NumberFormatException e) {
        }
        return original;
    }

    /**
     * Backspace rules: a zero value stays as it is, and a single character or a minus with one
     * digit falls back to "0". Anything else loses its last character, so "123" becomes "12".
     */
    private String deleteLastDigit(String value) {
        if (NumberInputs.isZero(value))
            return value;
        if (value.length() <= 1) {
            return "0";
        }

        if (value.length() == 2 && NumberInputs.isNegative(value)) {
            return "0";
        }
        return value.substring(0, value.length() - 1);
    }

    /**
     * Always returns "0", whatever the input.
     */
    private String clearValue(String value) {
        return "0";
    }

    /**
     * A zero value is replaced rather than extended: "0" then 7 gives "7", while "12" then 7 gives
     * "127".
     */
    private String appendDigit(String value, int digit) {
        if (NumberInputs.isZero(value)) {
            return Integer.toString(digit);
        }
        return value + digit;
    }

    /**
     * Toggles the sign. Negating zero gives a lone "-" so typing can start with a minus, and
     * negating a negative zero gives "0". A nonzero negative loses its leading character, and
     * anything else gains a "-", so "5" becomes "-5" and back.
     */
    private String negateValue(String value) {
        if (NumberInputs.isZero(value)) {
            if (NumberInputs.isNegative(value)) {
                return "0";
            }
            return "-";
        }
        if (NumberInputs.isNegative(value)) {
            if (value.length() > 1)
                return value.substring(1);
            return "0";
        }
        return "-" + value;
    }

    /**
     * In a fraction the point may only go into the denominator, only after at least one
     * denominator character and only once. So "1/2" gains a point, while "1/" and a denominator
     * that already has one are unchanged. Otherwise a point is appended only if none is present.
     */
    private String appendPoint(String value) {
        if (NumberInputs.isFraction(value)) {
            int p = value.indexOf('/');
            if (p != value.length() - 1) {
                String fraction = value.substring(p + 1);
                int radixPos = fraction.indexOf(NumberInputs.radixPoint);
                if (radixPos == -1)
                    value += NumberInputs.radixPoint;
            }
            return value;
        }

        int dotPos = value.indexOf(NumberInputs.radixPoint);
        if (dotPos == -1) {
            value += NumberInputs.radixPoint;
        }
        return value;
    }

    /**
     * Removes the grouping commas added by formatNumber so the raw digits can be edited and
     * parsed.
     */
    private String stripCommas(String number) {
        if (TextUtils.isEmpty(number))
            return number;
        return number.replace(",", "");
    }

    private void buildViews() {
        sourceSpinner = findViewById(R.id.converter_unit_select_source);
        targetSpinner = findViewById(R.id.converter_unit_select_target);
        valueField = findViewById(R.id.converter_value);
        resultField = findViewById(R.id.converter_result);
        buttonGroup = findViewById(R.id.button0);
        button0Label = findViewById(R.id.button0Tv);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        button7 = findViewById(R.id.button7);
        button8 = findViewById(R.id.button8);
        button9 = findViewById(R.id.button9);
        buttonClear = findViewById(R.id.buttonC);
        buttonClearEntry = findViewById(R.id.buttonCE);
        buttonInverse = findViewById(R.id.buttonInv);
        buttonPoint = findViewById(R.id.buttonPoint);
        buttonAll = findViewById(R.id.buttonAll);

        buttonGroup.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        buttonClearEntry.setOnClickListener(this);
        buttonClear.setOnClickListener(this);
        buttonInverse.setOnClickListener(this);
        buttonPoint.setOnClickListener(this);
        buttonAll.setOnClickListener(this);

        ArrayAdapter<String> sAdapter;
        // Both spinners use the same names. Their positions line up with unitIds, which the
        // listeners rely on.
        sAdapter = new ArrayAdapter<>(this, R.layout.converter_spinner_item, unitNames);
        sAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(sAdapter);
        // The selection is set from the default unit id before the listener is attached.
        int p = converter.indexOfUnit(sourceUnitId);
        sourceSpinner.setSelection(p);
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sourceUnitId = unitIds[position];
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter<String> tAdapter;
        tAdapter = new ArrayAdapter<>(this, R.layout.converter_spinner_item, unitNames);
        tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetSpinner.setAdapter(tAdapter);
        p = converter.indexOfUnit(targetUnitId);
        targetSpinner.setSelection(p);
        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                targetUnitId = unitIds[position];
                updateResult();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The caption from the intent becomes the screen title.
        setTitle(caption);

        if (whiteText) {
            sourceSpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            targetSpinner.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            valueField.setTextColor(Color.WHITE);
            valueField.setHintTextColor(Color.WHITE);
            resultField.setTextColor(Color.WHITE);
            resultField.setHintTextColor(Color.WHITE);
        }
    }

    /**
     * Uses a light face for the keys and a bold condensed face for the value and result.
     * buttonClearEntry is a plain View and gets no typeface.
     */
    private void applyTypefaces() {
        Typeface tfb = Typeface.createFromAsset(getAssets(), "calc/Roboto-Light.ttf");
        Typeface tb = Typeface.createFromAsset(getAssets(), "calc/Roboto-BoldCondensed.ttf");

        button0Label.setTypeface(tfb);
        button1.setTypeface(tfb);
        button2.setTypeface(tfb);
        button3.setTypeface(tfb);
        button4.setTypeface(tfb);
        button5.setTypeface(tfb);
        button6.setTypeface(tfb);
        button7.setTypeface(tfb);
        button8.setTypeface(tfb);
        button9.setTypeface(tfb);

        buttonClear.setTypeface(tfb);
        buttonInverse.setTypeface(tfb);
        buttonPoint.setTypeface(tfb);
        buttonAll.setTypeface(tfb);

        resultField.setTypeface(tb);
        valueField.setTypeface(tb);
    }

    @Override
    public void onClick(View v) {
        // Every key starts from the current text, with an empty field read as "0" and commas
        // stripped, so the helpers always see raw digits.
        String value = null;
        if (valueField.getText() != null)
            value = valueField.getText().toString();
        if (TextUtils.isEmpty(value))
            value = "0";

        value = stripCommas(value);
        if (v == buttonGroup || v == button1 || v == button2 || v == button3
                || v == button4 || v == button5 || v == button6
                || v == button7 || v == button8 || v == button9) {

            String digit;
            if (v == buttonGroup)
                digit = "0";
            else if (v == button1)
                digit = "1";
            else if (v == button2)
                digit = "2";
            else if (v == button3)
                digit = "3";
            else if (v == button4)
                digit = "4";
            else if (v == button5)
                digit = "5";
            else if (v == button6)
                digit = "6";
            else if (v == button7)
                digit = "7";
            else if (v == button8)
                digit = "8";
            else if (v == button9)
                digit = "9";
            else
                digit = "";

            // NumberInputs decides whether another digit is allowed. When it refuses, the value is
            // still regrouped and the result refreshed.
            if (NumberInputs.canAppendDigit(value)) {
                value = appendDigit(value, Integer.parseInt(digit));
            }
            value = formatNumber(value);
            valueField.setText(value);
            updateResult();
        } else if (v == buttonAll) {
            // Ignores an All click that comes within 500 ms of the last handled one. The timestamp
            // is updated after handling, even when handling fails.
            if (System.currentTimeMillis() - lastAllClickTime < 500)
                return;

            try {
                String original = value;
                // A lone minus sign is not a number, so no dialog is shown for it.
                if (!"-".equals(original)) {
                    ArrayList<String> displayValues = new ArrayList<>();

                    String num = NumberInputs.normalize(original);
                    String converted;
                    int pos;
                    for (int i = 0; i < unitIds.length; i++) {
                        // The source unit is left out of the list and appears in the dialog title
                        // instead.
                        if (sourceUnitId != unitIds[i]) {
                            converted = converter.convert(sourceUnitId, unitIds[i], num);
                            try {
                                // Each converted value is regrouped through BigDecimal. If that
                                // fails, the converter's string is shown as it is.
                                converted = converted.replace(",", "");
                                BigDecimal dec = new BigDecimal(converted);
                                converted = decimalFormat.format(dec);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                            displayValues.add(unitNames[i] + ": " + converted);
                        }
                    }
                    pos = converter.indexOfUnit(sourceUnitId);

                    String formattedOriginal = formatNumber(num);
                    showUnitsDialog(unitNames[pos] + ": " + formattedOriginal, displayValues.toArray(new String[displayValues.size()]));
                }

            } catch (Exception e) {
                // Any failure while converting is logged, and its message, if it has one, is shown
                // as a toast.
                LogUtil.e(e);

                if (!TextUtils.isEmpty(e.getMessage())) {
                    ToastUtil.show(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            lastAllClickTime = System.currentTimeMillis();
        } else if (v == buttonClear) {
            value = clearValue(value);
            valueField.setText(value);
            updateResult();
        } else if (v == buttonClearEntry) {
            value = deleteLastDigit(value);
            value = formatNumber(value);
            valueField.setText(value);
            updateResult();
        } else if (v == buttonInverse) {
            value = negateValue(value);
            value = formatNumber(value);
            valueField.setText(value);
            updateResult();
        } else if (v == buttonPoint) {
            value = appendPoint(value);
            value = formatNumber(value);
            valueField.setText(value);
            updateResult();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.converter_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        // Set before buildViews runs, so the white styling is applied.
        whiteText = true;

        Intent intent = getIntent();
        if (intent != null) {
            caption = intent.getStringExtra("extra_converter_type_caption");
            typeId = intent.getIntExtra("extra_converter_type_id", typeId);
        }
        // Both a caption and a nonzero type id are required. Otherwise the activity closes before
        // any view is bound.
        if (TextUtils.isEmpty(caption) || typeId == 0) {
            finish();
            return;
        }

        // The order matters: loadUnits creates the converter and unit arrays that buildViews
        // needs, and applyTypefaces needs the views bound.
        loadUnits(typeId);
        buildViews();
        applyTypefaces();

        fadeHint();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // views are not bound when onCreate finished early
        if (buttonAll != null)
            buttonAll.clearAnimation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
