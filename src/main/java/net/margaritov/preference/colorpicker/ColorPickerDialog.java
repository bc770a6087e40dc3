/*
 * Builds and shows a color-picker dialog with a palette view and a color wheel in a ViewSwitcher,
 * an old/new color preview and an optional hex field. show() must run first because it inflates
 * the layout and fills every view field. setHexVisible and setAlphaSliderVisible use those fields
 * and would throw NullPointerException before it. Picker changes flow through onColorChanged into
 * the new-color panel and the hex text. Tapping the new-color panel passes its color to the
 * OnColorSelectedListener and dismisses the dialog.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Locale;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.widgetmemo.control.ColorPaletteView;

public class ColorPickerDialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener {

    private ColorPickerView colorPickerView;
    private ColorPickerPanelView oldColorPanel;
    private ColorPickerPanelView newColorPanel;
    /**
     * Holds the dialog only while it is showing; dismissDialog and the cancel handler set it back
     * to null.
     */
    private AlertDialog dialog = null;
    private OnColorSelectedListener listener;
    /**
     * When false, onColorChanged leaves the hex field untouched.
     */
    private boolean hexVisible = false;
    private EditText hexEditText;
    /**
     * The field's normal text colors, restored after a red error color was shown.
     */
    private ColorStateList hexTextColors;
    private ImageView palettePickerButton;
    private ImageView wheelPickerButton;
    private ViewSwitcher pickerSwitcher;
    private ColorPaletteView colorPaletteView;

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Must be called again whenever alpha visibility changes, as setAlphaSliderVisible does, so
     * the length limit follows the current mode.
     */
    private void updateHexFilter() {
        if (isAlphaSliderVisible()) {
            hexEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});//ARGB
        } else {
            hexEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});//RGB
        }
    }

    private void updateHexText(int color) {
        if (isAlphaSliderVisible()) {
            hexEditText.setText(ColorPickerPreference.convertToARGB(color).toUpperCase(Locale.getDefault()));//ARGB
        } else {
            hexEditText.setText(ColorPickerPreference.convertToRGB(color).toUpperCase(Locale.getDefault()));//RGB
        }
        // Resets any red error color left by a failed hex entry.
        hexEditText.setTextColor(hexTextColors);
    }

    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);

        // Skips text updates while the hex field is hidden; setHexVisible refreshes it when it is
        // shown again.
        if (hexVisible) {
            updateHexText(color);
        }
    }

    @Override
    public void onClick(View v) {
        // Reference comparison picks the picker mode: the palette is child 0 and the wheel child
        // 1. The active button gets the darker translucent background and the other the lighter
        // one.
        if (palettePickerButton == v) {
            pickerSwitcher.setDisplayedChild(0);
            palettePickerButton.setBackgroundColor(Color.parseColor("#80000000"));
            wheelPickerButton.setBackgroundColor(Color.parseColor("#20000000"));
        } else if (wheelPickerButton == v) {
            pickerSwitcher.setDisplayedChild(1);
            wheelPickerButton.setBackgroundColor(Color.parseColor("#80000000"));
            palettePickerButton.setBackgroundColor(Color.parseColor("#20000000"));
        } else {
            // Only the new-color panel confirms; a click on the old panel also reaches here but
            // does nothing.
            if (v.getId() == R.id.new_color_panel) {
                if (listener != null) {
                    listener.onColorSelected(newColorPanel.getColor());
                }
                dismissDialog();
            }
        }
    }

    public void show(final Context context, int value) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.widget_dialog_color_picker, null);
        view.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        colorPickerView = (ColorPickerView) view.findViewById(R.id.color_picker_view);
        oldColorPanel = (ColorPickerPanelView) view.findViewById(R.id.old_color_panel);
        newColorPanel = (ColorPickerPanelView) view.findViewById(R.id.new_color_panel);
        hexEditText = (EditText) view.findViewById(R.id.hex_val);
        // No-suggestions input keeps the keyboard from offering word completions for hex codes.
        hexEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Saved before any error coloring so the normal colors can be restored later.
        hexTextColors = hexEditText.getTextColors();

        palettePickerButton = (ImageView) view.findViewById(R.id.pickerType1);
        wheelPickerButton = (ImageView) view.findViewById(R.id.pickerType2);
        pickerSwitcher = (ViewSwitcher) view.findViewById(R.id.pickerSwitcher);
        colorPaletteView = (ColorPaletteView) view.findViewById(R.id.colorPaletteView);

        hexEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action applies the text; other editor actions return false so
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;

                    String newhex = hexEditText.getText().toString();
                    if (newhex.length() <= 5 || newhex.length() >= 10) {
                        hexEditText.setTextColor(Color.RED);
                    } else {
                        try {
                            // An IllegalArgumentException from this call is caught below: the text
                            // turns red and the picker keeps its color. On success the normal text
                            // color returns.
                            int color = ColorPickerPreference.convertToColorInt(newhex.toString());
                            colorPickerView.setColor(color, true);
                            hexEditText.setTextColor(hexTextColors);
                        } catch (IllegalArgumentException e) {
                            // Number format is incorrect
                            hexEditText.setTextColor(Color.RED);
                        }
                    }
                }
                return handled;
            }
        });

        ((LinearLayout) oldColorPanel.getParent()).setPadding(Math.round(colorPickerView.getDrawingOffset()), 0, Math.round(colorPickerView.getDrawingOffset()), 0);

        oldColorPanel.setOnClickListener(this);
        newColorPanel.setOnClickListener(this);
        colorPickerView.setOnColorChangedListener(this);
        // The old panel keeps the starting value for comparison while the picker starts at the
        // same value.
        oldColorPanel.setColor(value);
        colorPickerView.setColor(value, true);

        colorPaletteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                final float x = event.getX();
                final float y = event.getY();
                if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    try {
                        colorPaletteView.setSelection((int) x, (int) y);
                        int pcolor = colorPaletteView.getColor();
                        // Keeps the picker's current alpha and takes only RGB from the palette;
                        // e.g. alpha 128 with palette color 0xFF336699 gives 0x80336699.
                        int color = Color.argb(colorPickerView.getAlphaValue(), Color.red(pcolor), Color.green(pcolor), Color.blue(pcolor));
                        colorPickerView.setColor(color, true);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                return true;//눌려진 상태를 유지
            }
        });
        palettePickerButton.setOnClickListener(this);
        wheelPickerButton.setOnClickListener(this);

        AlertDialog.Builder builder = new RoundCornerDialogBuilder(context);
        builder.setView(view);
        // Icon index 0 is the default; light themes switch to index 2.
        int resid = DialogHelper.getIconResId(0);
        if (ThemeUtil.isUsingLightTheme(context)) {
            resid = DialogHelper.getIconResId(2);
        }
        builder.setIcon(resid);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Clears the field so a later dismissDialog does not act on a cancelled dialog.
                dismissDialog();
            }
        });
        dialog = builder.show();
    }

    /**
     * Receives the final color when the new-color panel is tapped.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public boolean isAlphaSliderVisible() {
        return colorPickerView.getAlphaSliderVisible();
    }

    public int getColor() {
        return colorPickerView.getColor();
    }

    /**
     * Toggles alpha in the picker and, if the hex field is shown, reapplies the length limit and
     * rewrites the text in the new format.
     */
    public void setAlphaSliderVisible(boolean visible) {
        colorPickerView.setAlphaSliderVisible(visible);

        if (hexVisible) {
            updateHexFilter();
            updateHexText(getColor());
        }
    }

    /**
     * Hiding uses GONE, so the field takes no layout space.
     */
    public void setHexVisible(boolean visible) {
        hexVisible = visible;
        if (hexVisible) {
            hexEditText.setVisibility(View.VISIBLE);
            updateHexFilter();
            updateHexText(getColor());
        } else {
            hexEditText.setVisibility(View.GONE);
        }
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

}
