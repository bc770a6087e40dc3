/*
 * Lets the user edit one memo home-screen widget (its text, colours, border, bold, italic,
 * underline, font, text size and one of nine text positions) and see the result live in a preview.
 * onCreate reads the widget id and size type from the launching intent, loadSettings fills the
 * shared settings object, and bindViews wires the controls before buildPreview inflates a preview
 * layout sized for the widget. Each control handler changes one field of settings and then calls a
 * narrow update method that touches only the affected preview views. The OK button stores settings
 * through MemoDataStore and broadcasts an update to the widget provider that matches the size
 * type.
 */
package org.test.flashtest.widgetmemo;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import app.ui.dialog.DialogHelper;

import fontpicker.FontPicker;

import app.font.list.FontScanner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import memodata.MemoData;
import memodata.MemoDataStore;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.control.SelectedColorRectView;
import org.test.flashtest.widgetmemo.control.SlideHolder;
import org.test.flashtest.widgetmemo.data.WidgetSendData;

import prefs.PrefUtil;

import textstyle.TextStyler;

public class MemoWidgetSettingAct extends MyActivity implements View.OnClickListener
{
    /**
     * Id of the widget being configured, taken from the intent; it keys the per-widget preferences
     * read in loadSettings and is sent back in the OK broadcast.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    // horizontal: 4 left, 5 center, 6 right; vertical: 1 top, 2 center, 3 bottom
    private int horzGravityCode;
    private int vertGravityCode;

    /**
     * Single mutable model shared by every handler; the preview and the saved memo are both built
     * from it, and loadSettings may replace the whole instance.
     */
    private MemoData settings = new MemoData();

    /**
     * Font scan currently running, if any; pickFont and onDestroy stop it before it can be
     * replaced or outlive the screen.
     */
    FontLoadTask fontTask;

    private SlideHolder slideHolder;
    private TextView textColorTv;
    private SelectedColorRectView textColorValueView;
    private SelectedColorRectView backColorValueView;
    private CheckBox backBorderChk;
    private SelectedColorRectView backBorderColorValueView;
    private CheckBox backColorChk;
    private CheckBox customFontChk;
    private EditText customFontPreviewTv;
    private ImageView customFontChooserIv;
    private TextView textSizeValueTv;

    private ImageView boldIv;
    private ImageView italicIv;
    private ImageView underlineIv;
    private ImageView leftAlignIv;
    private ImageView horzCenterIv;
    private ImageView rightAlignIv;
    private ImageView topAlignIv;
    private ImageView vertCenterIv;
    private ImageView bottomAlignIv;
    private ImageView textSizeLeft;
    private SeekBar textSizeSeekBar;
    private ImageView textSizeRight;

    private LinearLayout previewHolder;
    /**
     * Inflated preview root; it stays null when buildPreview meets an unknown size type, and every
     * update method returns early in that case.
     */
    private View previewView;
    /**
     * The one visible label among the nine position labels in the preview, chosen by
     * settings.gravity; the text, colour and size updates act only on it.
     */
    private TextView previewTextView;

    private EditText inputEdit;
    private ImageView inputCancelBtn;
    private TextView inputContentTv;

    private Button okBtn;
    private Button cancelBtn;
    /**
     * Offset between seek bar progress and text size: with a max of 60, progress 0 to 60 maps to
     * sizes 5 to 65.
     */
    final int defaultSize = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_memo_setting_wrapper);

        // Stays true only when the intent exists and carries a widget id; without an id there is
        // nothing to configure, so the screen closes.
        boolean res = true;
        Intent i = getIntent();
        if (i != null)
        {
            if (i.hasExtra("INTENT_WIDGET_ID"))
            {
                widgetId = i.getIntExtra("INTENT_WIDGET_ID", 0);
            }
            else
            {
                res = false;
            }
            // The size type is optional; when it is absent, MemoData's default stays in place and
            // picks the preview layout and the provider to notify.
            if (i.hasExtra("INTENT_SIZE_TYPE"))
            {
                settings.sizeType = i.getIntExtra("INTENT_SIZE_TYPE", settings.sizeType);
            }
        }
        else
        {
            res = false;
        }

        if (res == false)
        {
            finish();
        }
        else
        {
            // Settings must be loaded before views are bound, because bindViews ends by building
            // the preview and filling every control from settings.
            loadSettings();
            bindViews();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops a pending font scan so its callback cannot open a picker on a destroyed activity.
        if (fontTask != null)
        {
            fontTask.stopTask();
        }
    }

    /**
     * Applies or removes the custom typeface on all nine position labels, then shows only the
     * current one. Turning custom font off resets them to the default normal typeface, while
     * turning it on with no readable font file leaves their current typeface as it is.
     */
    private void resetPreviewTypeface()
    {
        if (previewView == null)
        {
            return;
        }
        File file = getCustomFontFile();
        View wrapView = previewView;
        Hashtable<Integer, Integer> ids = new Hashtable<Integer, Integer>();
        ids.put(0, R.id.top_left_text);
        ids.put(1, R.id.top_text);
        ids.put(2, R.id.top_right_text);
        ids.put(3, R.id.left_text);
        ids.put(4, R.id.center_text);
        ids.put(5, R.id.right_text);
        ids.put(6, R.id.bottom_left_text);
        ids.put(7, R.id.bottom_text);
        ids.put(8, R.id.bottom_right_text);
        // Hashtable iteration order is not key order, but every label gets the same treatment, so
        // the order does not matter here.
        for (int id : ids.values())
        {
            TextView tv = (TextView) wrapView.findViewById(id);
            tv.setVisibility(View.INVISIBLE);
            if (settings.isCustomFont)
            {
                if (file != null)
                {
                    tv.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
                }
            }
            else
            {
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }

        // Every label was hidden by the loop, so the selected label has to be made visible again
        // or the preview would go blank.
        previewTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies size and colour to the visible label only; the seek bar listener calls it on every
     * progress change, so it stays cheap.
     */
    private void applyPreviewTextStyle(Context context)
    {
        if (previewTextView == null)
        {
            return;
        }
        // settings.textSize is converted through MemoWidgetParent.toScaledPixels so the preview
        // follows the same conversion the widget code uses.
        int size = (int) MemoWidgetParent.toScaledPixels(context, settings.textSize);
        previewTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        previewTextView.setTextColor(settings.textColor);
    }

    /**
     * Looks up every control, registers this activity as the single click listener, attaches the
     * text and seek bar listeners, and then builds the preview. The listeners are attached before
     * buildPreview fills the controls, so that fill passes through them.
     */
    private void bindViews()
    {
        inputEdit = (EditText) findViewById(R.id.inputEdit);
        inputCancelBtn = (ImageView) findViewById(R.id.inputCancelBtn);

        textColorTv = (TextView) findViewById(R.id.textColorTv);
        textColorValueView = (SelectedColorRectView) findViewById(R.id.textColorValueView);
        backColorValueView = (SelectedColorRectView) findViewById(R.id.backColorValueView);
        backBorderChk = (CheckBox) findViewById(R.id.backBorderChk);
        backBorderColorValueView = (SelectedColorRectView) findViewById(R.id.backBorderColorValueView);
        backColorChk = (CheckBox) findViewById(R.id.backColorChk);

        customFontChk = (CheckBox) findViewById(R.id.customFontChk);
        customFontPreviewTv = (EditText) findViewById(R.id.customFontPreviewTv);
        customFontChooserIv = (ImageView) findViewById(R.id.customFontChooserIv);

        textSizeValueTv = (TextView) findViewById(R.id.textSizeValueTv);

        previewHolder = (LinearLayout) findViewById(R.id.previewHolder);

        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);

        boldIv = (ImageView) findViewById(R.id.boldIv);
        italicIv = (ImageView) findViewById(R.id.italicIv);
        underlineIv = (ImageView) findViewById(R.id.underlineIv);

        leftAlignIv = (ImageView) findViewById(R.id.leftAlignIv);
        horzCenterIv = (ImageView) findViewById(R.id.horzCenterIv);
        rightAlignIv = (ImageView) findViewById(R.id.rightIv);
        topAlignIv = (ImageView) findViewById(R.id.topAlignIv);
        vertCenterIv = (ImageView) findViewById(R.id.vertCenterIv);
        bottomAlignIv = (ImageView) findViewById(R.id.bottomIv);

        textSizeLeft = (ImageView) findViewById(R.id.textSizeLeft);
        textSizeSeekBar = (SeekBar) findViewById(R.id.textSizeSeekBar);
        textSizeRight = (ImageView) findViewById(R.id.textSizeRight);

        inputContentTv = (TextView) findViewById(R.id.inputContentTv);

        slideHolder = (SlideHolder) findViewById(R.id.slideHolder);

        textColorValueView.setOnClickListener(this);
        backColorValueView.setOnClickListener(this);
        backBorderColorValueView.setOnClickListener(this);
        customFontChooserIv.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        inputCancelBtn.setOnClickListener(this);

        boldIv.setOnClickListener(this);
        italicIv.setOnClickListener(this);
        underlineIv.setOnClickListener(this);
        leftAlignIv.setOnClickListener(this);
        horzCenterIv.setOnClickListener(this);
        rightAlignIv.setOnClickListener(this);
        topAlignIv.setOnClickListener(this);
        vertCenterIv.setOnClickListener(this);
        bottomAlignIv.setOnClickListener(this);

        backBorderChk.setOnClickListener(this);
        backColorChk.setOnClickListener(this);

        customFontChk.setOnClickListener(this);

        textSizeLeft.setOnClickListener(this);
        textSizeRight.setOnClickListener(this);

        // Caps progress at 60, which with defaultSize gives a text size range of 5 to 65.
        textSizeSeekBar.setMax(60);

        // Fully transparent background, so the font sample shows over whatever lies behind it.
        customFontPreviewTv.setBackgroundColor(Color.parseColor("#00000000"));

        inputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The equality guard skips work when text is set back to the current value, for
                // example when buildPreview calls inputEdit.setText(settings.text).
                if (!s.toString().equals(settings.text))
                {
                    settings.text = s.toString();
                    updatePreviewText();
                }
            }
        });

        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Example: progress 10 gives textSize 15, and the label then reads "(15)".
                settings.textSize = progress + defaultSize;
                applyPreviewTextStyle(MemoWidgetSettingAct.this);
                textSizeValueTv.setText("(" + settings.textSize + ")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Building the preview last ensures every field it fills, such as inputEdit and
        // textSizeSeekBar, has already been looked up.
        int sizeType = settings.sizeType;
        buildPreview(this, previewHolder, sizeType);
    }

    /**
     * Inflates the layout for the size type, styles all nine position labels from settings, shows
     * only the label at settings.gravity, applies background and border, and places the view in
     * wrapViews at a fixed size. It also copies settings into every control (colour swatches,
     * checkboxes, text, seek bar, font name and alignment buttons), so it acts as the one full
     * sync from model to UI.
     */
    private void buildPreview(Context context, ViewGroup wrapViews, int sizeType)
    {
        View wrapView = null;
        int width = 0;
        int height = 0;

        File file = getCustomFontFile();

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Type 1 uses the 2x1 layout; types 2 and 6 both use the 2x2 layout with equal width and
        // height. Any other type leaves wrapView null and builds nothing.
        if (sizeType == 1)
        {
            wrapView = vi.inflate(R.layout.widget_v_2x1, null);
            width = (int) getResources().getDimension(R.dimen.preview2x1With);
            height = (int) getResources().getDimension(R.dimen.preview1x1Height);
        }
        else if (sizeType == 2)
        {
            wrapView = vi.inflate(R.layout.widget_v_2x2, null);
            width = (int) getResources().getDimension(R.dimen.preview2x1With);
            height = (int) getResources().getDimension(R.dimen.preview2x1With);
        }
        else if (sizeType == 6)
        {
            wrapView = vi.inflate(R.layout.widget_v_2x2, null);
            width = (int) getResources().getDimension(R.dimen.preview2x1With);
            height = (int) getResources().getDimension(R.dimen.preview2x1With);
        }

        // Only with a layout in hand is previewView assigned, so the update methods can treat null
        // as "no preview".
        if (wrapView != null)
        {
            previewView = wrapView;
            CharSequence text = settings.text;
            int size = (int) MemoWidgetParent.toScaledPixels(context, settings.textSize);
            ViewGroup widgetArea = (ViewGroup) wrapView.findViewById(R.id.memo_widget);

            Hashtable<Integer, Integer> ids = new Hashtable<Integer, Integer>();
            ids.put(0, R.id.top_left_text);
            ids.put(1, R.id.top_text);
            ids.put(2, R.id.top_right_text);
            ids.put(3, R.id.left_text);
            ids.put(4, R.id.center_text);
            ids.put(5, R.id.right_text);
            ids.put(6, R.id.bottom_left_text);
            ids.put(7, R.id.bottom_text);
            ids.put(8, R.id.bottom_right_text);
            // Every label receives the text, size, colour and font, so that a later gravity change
            // only has to toggle visibility and restyle the new label.
            for (int id : ids.values())
            {
                TextView tv = (TextView) wrapView.findViewById(id);
                tv.setVisibility(View.INVISIBLE);
                if (settings.isBold || settings.isItalic || settings.isUnderline)
                {
                    TextStyler styler = new TextStyler();
                    text = styler.applyStyle(text, settings.isBold, settings.isItalic, settings.isUnderline);
                }
                tv.setText(text);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                tv.setTextColor(settings.textColor);
                if (settings.isCustomFont)
                {
                    if (file != null)
                    {
                        tv.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
                    }
                }
            }

            // settings.gravity is the key into the ids table (0 top-left up to 8 bottom-right);
            // the label found here becomes previewTextView.
            TextView tv = (TextView) wrapView.findViewById(ids.get(settings.gravity));
            tv.setVisibility(View.VISIBLE);
            previewTextView = tv;

            // With the background option off, the area is made transparent rather than keeping the
            // stored bgColor, which remains available for the swatch.
            if (settings.isBgColor)
            {
                widgetArea.setBackgroundColor(settings.bgColor);
            }
            else
            {
                widgetArea.setBackgroundColor(Color.TRANSPARENT);
            }

            View borderTop = wrapView.findViewById(R.id.border_top);
            View borderBottom = wrapView.findViewById(R.id.border_bottom);
            View borderLeft = wrapView.findViewById(R.id.border_left);
            View borderRight = wrapView.findViewById(R.id.border_right);
            if (settings.isBorder)
            {
                borderTop.setVisibility(View.VISIBLE);
                borderBottom.setVisibility(View.VISIBLE);
                borderLeft.setVisibility(View.VISIBLE);
                borderRight.setVisibility(View.VISIBLE);
                borderTop.setBackgroundColor(settings.borderColor);
                borderBottom.setBackgroundColor(settings.borderColor);
                borderLeft.setBackgroundColor(settings.borderColor);
                borderRight.setBackgroundColor(settings.borderColor);
            }
            else
            {
                borderTop.setVisibility(View.INVISIBLE);
                borderBottom.setVisibility(View.INVISIBLE);
                borderLeft.setVisibility(View.INVISIBLE);
                borderRight.setVisibility(View.INVISIBLE);
            }

            // Clears any earlier preview first, so a rebuild never stacks two layouts.
            wrapViews.removeAllViews();
            wrapViews.addView(wrapView, width, height);

            textColorValueView.setFillColor(settings.textColor);
            backColorValueView.setFillColor(settings.bgColor);
            backBorderColorValueView.setFillColor(settings.borderColor);

            backBorderChk.setChecked(settings.isBorder);
            backColorChk.setChecked(settings.isBgColor);
            customFontChk.setChecked(settings.isCustomFont);

            inputEdit.setText(settings.text);
            inputContentTv.setText(settings.text);
            // Reverses the progress-to-size mapping: textSize 15 sets progress 10. This fires the
            // seek bar listener, which writes the same size back.
            textSizeSeekBar.setProgress(settings.textSize - defaultSize);
            textSizeValueTv.setText("(" + settings.textSize + ")");

            // An empty font name leaves the sample's own text untouched.
            if (!TextUtils.isEmpty(settings.customFontName))
            {
                customFontPreviewTv.setText(settings.customFontName);
            }

            if (file != null)
            {
                customFontPreviewTv.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
            }

            // Draws attention to an empty memo by shaking the input box.
            if (TextUtils.isEmpty(settings.text))
            {
                // Moves from 0 to 10 pixels on the X axis over 1000 ms; CycleInterpolator(7) makes
                // it swing back and forth seven times.
                TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
                shake.setDuration(1000);
                shake.setInterpolator(new CycleInterpolator(7));
                inputEdit.startAnimation(shake);
            }

            if (settings.isBold)
            {
                boldIv.setSelected(true);
            }
            else
            {
                boldIv.setSelected(false);
            }
            if (settings.isItalic)
            {
                italicIv.setSelected(true);
            }
            else
            {
                italicIv.setSelected(false);
            }
            if (settings.isUnderline)
            {
                underlineIv.setSelected(true);
            }
            else
            {
                underlineIv.setSelected(false);
            }

            // Lights the vertical and horizontal buttons that match the stored 0 to 8 position,
            // using the same row and column split as loadSettings.
            switch (settings.gravity)
            {
                case 0:
                    topAlignIv.setSelected(true);
                    leftAlignIv.setSelected(true);
                    break;
                case 1:
                    topAlignIv.setSelected(true);
                    horzCenterIv.setSelected(true);
                    break;
                case 2:
                    topAlignIv.setSelected(true);
                    rightAlignIv.setSelected(true);
                    break;
                case 3:
                    vertCenterIv.setSelected(true);
                    leftAlignIv.setSelected(true);
                    break;
                case 4:
                    vertCenterIv.setSelected(true);
                    horzCenterIv.setSelected(true);
                    break;
                case 5:
                    vertCenterIv.setSelected(true);
                    rightAlignIv.setSelected(true);
                    break;
                case 6:
                    bottomAlignIv.setSelected(true);
                    leftAlignIv.setSelected(true);
                    break;
                case 7:
                    bottomAlignIv.setSelected(true);
                    horzCenterIv.setSelected(true);
                    break;
                case 8:
                    bottomAlignIv.setSelected(true);
                    rightAlignIv.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Returns the saved font file only when it exists, is a regular file and is readable.
     * Otherwise it blanks customFontPath, so a later save stores no path for a missing font.
     */
    private File getCustomFontFile()
    {
        if (!TextUtils.isEmpty(settings.customFontPath))
        {
            File file = new File(settings.customFontPath);
            if (file.exists() && file.canRead() && file.isFile())
            {
                return file;
            }
            else
            {
                settings.customFontPath = "";
            }
        }

        return null;
    }

    /**
     * Prefers the memo stored by MemoDataStore. If none is found, fields are read from per-widget
     * preferences, each falling back to the current MemoData default, and the row and column codes
     * are derived from gravity.
     */
    private void loadSettings()
    {
        // A non-null result replaces the whole settings object, including the sizeType already
        // copied from the intent.
        MemoData msetting = new MemoDataStore(getApplicationContext()).load(widgetId);
        if (msetting != null)
        {
            settings = msetting;
        }
        else
        {
            // Every preference read is keyed by widgetId, so each widget instance keeps its own
            // values.
            settings.bgColor = PrefUtil.getInt(this, widgetId, "memo_bgcolor", settings.bgColor);
            settings.textColor = PrefUtil.getInt(this, widgetId, "memo_textcolor", settings.textColor);
            settings.borderColor = PrefUtil.getInt(this, widgetId, "memo_border_color", settings.borderColor);
            settings.gravity = PrefUtil.getInt(this, widgetId, "memo_gravity", settings.gravity);
            settings.isBold = PrefUtil.getBoolean(this, widgetId, "memo_is_bold", settings.isBold);
            settings.isItalic = PrefUtil.getBoolean(this, widgetId, "memo_is_italic", settings.isItalic);
            settings.isUnderline = PrefUtil.getBoolean(this, widgetId, "memo_is_underline", settings.isUnderline);
            settings.isBorder = PrefUtil.getBoolean(this, widgetId, "memo_is_border", settings.isBorder);
            settings.isBgColor = PrefUtil.getBoolean(this, widgetId, "memo_is_bgcolor", settings.isBgColor);
            settings.isCustomFont = PrefUtil.getBoolean(this, widgetId, "memo_is_customfont", settings.isCustomFont);
            settings.customFontPath = PrefUtil.getString(this, widgetId, "memo_custom_font_path", settings.customFontPath);
            settings.customFontName = PrefUtil.getString(this, widgetId, "memo_custom_font_name", settings.customFontName);
            settings.customFontImgPath = PrefUtil.getString(this, widgetId, "memo_custom_font_imgpath", settings.customFontImgPath);
            settings.fontPreviewText = PrefUtil.getString(this, widgetId, "memo_font_preview_text", settings.fontPreviewText);
            settings.title = PrefUtil.getString(this, widgetId, "memo_title", settings.title);
            settings.text = PrefUtil.getString(this, widgetId, "memo_text", settings.text);
            // Snapshot of the loaded text; onBackPressed compares against it to decide whether to
            // ask before leaving.
            settings.originalText = settings.text;
            settings.textSize = PrefUtil.getInt(this, widgetId, "memo_textsize", settings.textSize);
            // A stored value of 0 or less means no date, and settings.date is set to null.
            long ldate = PrefUtil.getLong(this, widgetId, "memo_date", 0L);
            if (ldate > 0)
            {
                try
                {
                    settings.date = new Date(ldate);
                }
                catch (Exception e)
                {
                    LogUtil.e(e);
                    settings.date = null;
                }
            }
            else
            {
                settings.date = null;
            }
            settings.isDeleted = PrefUtil.getBoolean(this, widgetId, "memo_is_deleted", settings.isDeleted);
        }

            // Splits gravity into row and column codes: gravity = (vert - 1) * 3 + (horz - 4). For
            // example, gravity 5 gives vert 2 and horz 6, meaning centre row, right column.
            switch (settings.gravity)
            {
                case 0:
                    vertGravityCode = 1;
                    horzGravityCode = 4;
                    break;
                case 1:
                    vertGravityCode = 1;
                    horzGravityCode = 5;
                    break;
                case 2:
                    vertGravityCode = 1;
                    horzGravityCode = 6;
                    break;
                case 3:
                    vertGravityCode = 2;
                    horzGravityCode = 4;
                    break;
                case 4:
                    vertGravityCode = 2;
                    horzGravityCode = 5;
                    break;
                case 5:
                    vertGravityCode = 2;
                    horzGravityCode = 6;
                    break;
                case 6:
                    vertGravityCode = 3;
                    horzGravityCode = 4;
                    break;
                case 7:
                    vertGravityCode = 3;
                    horzGravityCode = 5;
                    break;
                case 8:
                    vertGravityCode = 3;
                    horzGravityCode = 6;
                    break;
            }
    }

    /**
     * Stores the whole settings object through MemoDataStore; the OK handler calls it before
     * broadcasting the widget update.
     */
    private void saveSettings()
    {
        MemoDataStore store = new MemoDataStore(getApplicationContext());
        store.save(settings);
    }

    /**
     * Opens the colour picker seeded with the current swatch colour; callback receives the chosen
     * int through the listener set below.
     */
    private void pickColor(int color, final ResultCallback<Integer> callback)
    {
        net.margaritov.preference.colorpicker.ColorPickerDialog cPicker = new net.margaritov.preference.colorpicker.ColorPickerDialog();
        cPicker.show(this, color);
        // The listener's override passes the chosen colour straight to callback, which is where
        // the caller updates settings and the preview.
        cPicker.setListener(new net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorSelectedListener()
        {
            @Override
            public void onColorSelected(int color)
            {
                callback.run(color);
            }
        });
        cPicker.setAlphaSliderVisible(true);
        cPicker.setHexVisible(true);
    }

    /**
     * Scans system fonts in the background and then opens FontPicker with the result. The picker
     * returns the font name, the path and the sample text, which update settings and the previews.
     */
    private void pickFont()
    {
        // Stops an earlier scan, so repeated taps leave only the newest task able to deliver a
        // result.
        if (fontTask != null)
        {
            fontTask.stopTask();
        }

        fontTask = new FontLoadTask(this, new ResultCallback<HashMap>()
        {
            @Override
            public void run(HashMap result)
            {
                FontPicker picker = new FontPicker();
                picker.show(MemoWidgetSettingAct.this, settings.customFontPath, settings.fontPreviewText, result,
                        new ResultCallback<String[]>()
                        {
                            @Override
                            public void run(final String[] result)
                            {
                                // Only a three-element result is used: index 0 is the font name, 1
                                // the font file path and 2 the sample text.
                                if (result != null && result.length == 3)
                                {
                                    if (!TextUtils.isEmpty(result[0]) && !TextUtils.isEmpty(result[1]))
                                    {
                                        settings.customFontName = result[0];
                                        customFontPreviewTv.setText(settings.customFontName);
                                        File file = new File(result[1]);
                                        if (file.exists() && file.canRead() && file.isFile())
                                        {
                                            settings.customFontPath = file.getAbsolutePath();
                                            customFontPreviewTv.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
                                            // The visible preview label switches font only while
                                            // the custom font option is on; otherwise only the
                                            // sample field shows the new font.
                                            if (settings.isCustomFont)
                                            {
                                                previewTextView.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
                                            }
                                        }
                                    }
                                    // The sample text is stored even when the name or path came
                                    // back empty.
                                    settings.fontPreviewText = result[2];
                                }
                            }
                        });
            }
        });
        // Passes a single null Void argument, since the task needs no input.
        fontTask.startTask((Void) null);
    }

    /**
     * Shows the four border strips in borderColor when the border option is on, and hides them
     * otherwise. Both the border checkbox and the border colour picker call it.
     */
    private void updateBorderColor()
    {
        if (previewView == null)
        {
            return;
        }
        View wrapView = previewView;
        View borderTop = wrapView.findViewById(R.id.border_top);
        View borderBottom = wrapView.findViewById(R.id.border_bottom);
        View borderLeft = wrapView.findViewById(R.id.border_left);
        View borderRight = wrapView.findViewById(R.id.border_right);
        if (settings.isBorder)
        {
            borderTop.setVisibility(View.VISIBLE);
            borderBottom.setVisibility(View.VISIBLE);
            borderLeft.setVisibility(View.VISIBLE);
            borderRight.setVisibility(View.VISIBLE);
            borderTop.setBackgroundColor(settings.borderColor);
            borderBottom.setBackgroundColor(settings.borderColor);
            borderLeft.setBackgroundColor(settings.borderColor);
            borderRight.setBackgroundColor(settings.borderColor);
        }
        else
        {
            borderTop.setVisibility(View.INVISIBLE);
            borderBottom.setVisibility(View.INVISIBLE);
            borderLeft.setVisibility(View.INVISIBLE);
            borderRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Paints the widget area with bgColor when the background option is on, and makes it
     * transparent otherwise.
     */
    private void updateBackgroundColor()
    {
        if (previewView == null)
        {
            return;
        }
        View wrapView = previewView;
        ViewGroup widgetArea = (ViewGroup) wrapView.findViewById(R.id.memo_widget);
        if (settings.isBgColor)
        {
            widgetArea.setBackgroundColor(settings.bgColor);
        }
        else
        {
            widgetArea.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Picks the provider class that matches settings.sizeType and broadcasts an update to every
     * widget id that provider holds, not only widgetId.
     */
    private void sendWidgetUpdate(Context context, Parcelable data)
    {
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        Intent i = null;
        int[] ids = null;
        int sizeType = settings.sizeType;
        if (sizeType == 1)
        {
            ids = m.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
            i = new Intent(this, MemoWidgetProvider2x1.class);
        }
        else if (sizeType == 2)
        {
            ids = m.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
            i = new Intent(this, MemoWidgetProvider2x2.class);
        }
        else if (sizeType == 6)
        {
            ids = m.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderResizable.class));
            i = new Intent(this, MemoWidgetProviderResizable.class);
        }
        // ids is set only in the same branches that create i, so a non-empty ids also means i is
        // non-null; an unknown size type sends nothing.
        if (ids != null && ids.length > 0)
        {
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // The ids go under both the standard AppWidgetManager extra and a custom key, along
            // with the parcelable payload.
            i.putExtra("ZMemoWidgetParent_Ids_Key", ids);
            i.putExtra("ZMemoWidgetParent_Data_Key", data);
            context.sendBroadcast(i);
        }
    }

    /**
     * Clears all six alignment buttons, lights the two that match settings.gravity, restyles all
     * nine labels, and makes the label at the new position the visible previewTextView.
     */
    private void updatePreviewGravity(Context context)
    {
        if (previewView == null)
        {
            return;
        }

        // All six are cleared first, because a click changes only one axis and the old button on
        // that axis must turn off.
        leftAlignIv.setSelected(false);
        horzCenterIv.setSelected(false);
        rightAlignIv.setSelected(false);
        topAlignIv.setSelected(false);
        vertCenterIv.setSelected(false);
        bottomAlignIv.setSelected(false);

        File file = getCustomFontFile();
        switch (settings.gravity)
        {
            case 0:
                topAlignIv.setSelected(true);
                leftAlignIv.setSelected(true);
                break;
            case 1:
                topAlignIv.setSelected(true);
                horzCenterIv.setSelected(true);
                break;
            case 2:
                topAlignIv.setSelected(true);
                rightAlignIv.setSelected(true);
                break;
            case 3:
                vertCenterIv.setSelected(true);
                leftAlignIv.setSelected(true);
                break;
            case 4:
                vertCenterIv.setSelected(true);
                horzCenterIv.setSelected(true);
                break;
            case 5:
                vertCenterIv.setSelected(true);
                rightAlignIv.setSelected(true);
                break;
            case 6:
                bottomAlignIv.setSelected(true);
                leftAlignIv.setSelected(true);
                break;
            case 7:
                bottomAlignIv.setSelected(true);
                horzCenterIv.setSelected(true);
                break;
            case 8:
                bottomAlignIv.setSelected(true);
                rightAlignIv.setSelected(true);
                break;
        }

        // The labels are restyled here, so the newly visible one carries the current text, size,
        // colour and font.
        View wrapView = previewView;
        CharSequence text = settings.text;
        int size = (int) MemoWidgetParent.toScaledPixels(context, settings.textSize);

        Hashtable<Integer, Integer> ids = new Hashtable<Integer, Integer>();
        ids.put(0, R.id.top_left_text);
        ids.put(1, R.id.top_text);
        ids.put(2, R.id.top_right_text);
        ids.put(3, R.id.left_text);
        ids.put(4, R.id.center_text);
        ids.put(5, R.id.right_text);
        ids.put(6, R.id.bottom_left_text);
        ids.put(7, R.id.bottom_text);
        ids.put(8, R.id.bottom_right_text);
        for (int id : ids.values())
        {
            TextView tv = (TextView) wrapView.findViewById(id);
            tv.setVisibility(View.INVISIBLE);
            if (settings.isBold || settings.isItalic || settings.isUnderline)
            {
                TextStyler styler = new TextStyler();
                text = styler.applyStyle(text, settings.isBold, settings.isItalic, settings.isUnderline);
            }
            tv.setText(text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            tv.setTextColor(settings.textColor);
            if (settings.isCustomFont)
            {
                if (file != null)
                {
                    tv.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
                }
            }
        }
        // The label for the new gravity becomes visible, and later text, colour and size updates
        // go only to it.
        TextView selectedText = (TextView) wrapView.findViewById(ids.get(settings.gravity));
        if (settings.isBold || settings.isItalic || settings.isUnderline)
        {
            TextStyler styler = new TextStyler();
            text = styler.applyStyle(text, settings.isBold, settings.isItalic, settings.isUnderline);
        }
        selectedText.setText(text);
        selectedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        selectedText.setTextColor(settings.textColor);
        selectedText.setVisibility(View.VISIBLE);

        // Keeps previewTextView pointing at the visible label, so updateTextColor and
        // updatePreviewText reach the right view.
        previewTextView = selectedText;
    }

    /**
     * Recolours only the visible label; the hidden labels are recoloured when updatePreviewGravity
     * next restyles them.
     */
    private void updateTextColor()
    {
        if (previewTextView == null)
        {
            return;
        }
        previewTextView.setTextColor(settings.textColor);
    }

    /**
     * Re-renders the visible label from settings.text with bold, italic and underline applied, and
     * mirrors the plain text into inputContentTv. The text watcher and the style buttons both call
     * it.
     */
    private void updatePreviewText()
    {
        if (previewView == null)
        {
            return;
        }
        if (previewTextView == null)
        {
            return;
        }
        CharSequence text = settings.text;
        if (settings.isBold || settings.isItalic || settings.isUnderline)
        {
            TextStyler styler = new TextStyler();
            text = styler.applyStyle(text, settings.isBold, settings.isItalic, settings.isUnderline);
        }
        previewTextView.setText(text);
        // The plain text goes to inputContentTv, so the styled version appears only in the
        // preview.
        inputContentTv.setText(settings.text);
    }

    /**
     * Back first closes the slide panel if it is open. Otherwise, it asks for confirmation when
     * the text differs from what was loaded, and leaves at once when it does not.
     */
    @Override
    public void onBackPressed()
    {
        if (slideHolder.isOpened())
        {
            slideHolder.close();
        }
        else
        {
            // Compares against the originalText snapshot taken in loadSettings; colour or style
            // changes alone do not trigger the prompt.
            if (!settings.originalText.equals(settings.text))
            {
                DialogHelper.showConfirm(this, "Confirm", "Do you want to quit?", new ResultCallback<Boolean>()
                {
                    @Override
                    public void run(Boolean result)
                    {
                        if (result)
                        {
                            finish();
                        }
                    }
                });
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Dispatches every click by comparing the view with the stored fields. Each branch updates one
     * part of settings and then calls the matching narrow preview update.
     */
    @Override
    public void onClick(View view)
    {
        if (textColorValueView == view)
        {
            pickColor(textColorValueView.getFillColor(), new ResultCallback<Integer>()
            {
                @Override
                public void run(Integer result)
                {
                    if (result != null)
                    {
                        textColorValueView.setFillColor(result);
                        settings.textColor = result;
                        updateTextColor();
                    }
                }
            });
        }
        else if (backColorValueView == view)
        {
            pickColor(backColorValueView.getFillColor(), new ResultCallback<Integer>()
            {
                @Override
                public void run(Integer result)
                {
                    if (result != null)
                    {
                        backColorValueView.setFillColor(result);
                        settings.bgColor = result;
                        updateBackgroundColor();
                    }
                }
            });
        }
        else if (backBorderColorValueView == view)
        {
            pickColor(backBorderColorValueView.getFillColor(), new ResultCallback<Integer>()
            {
                @Override
                public void run(Integer result)
                {
                    if (result != null)
                    {
                        backBorderColorValueView.setFillColor(result);
                        settings.borderColor = result;
                        updateBorderColor();
                    }
                }
            });
        }
        else if (customFontChooserIv == view)
        {
            pickFont();
        }
        else if (okBtn == view)
        {
            // Saves before broadcasting, so any code that reloads the stored memo while handling
            // the update sees the new values.
            saveSettings();
            Parcelable data = new WidgetSendData(String.valueOf(widgetId));
            sendWidgetUpdate(MemoWidgetSettingAct.this, data);
            ToastUtil.show(this, R.string.saved, Toast.LENGTH_SHORT);
            finish();
        }
        else if (cancelBtn == view)
        {
            finish();
        }
        else if (inputCancelBtn == view)
        {
            // Clearing the box fires the text watcher, which sets settings.text to empty and
            // refreshes the preview.
            inputEdit.setText("");
        }
        else if (boldIv == view || italicIv == view || underlineIv == view)
        {
            // Each style button flips one flag and mirrors it in the button's selected state;
            // updatePreviewText then reapplies all three flags.
            if (boldIv == view)
            {
                settings.isBold = !settings.isBold;
                boldIv.setSelected(settings.isBold);
            }
            else if (italicIv == view)
            {
                settings.isItalic = !settings.isItalic;
                italicIv.setSelected(settings.isItalic);
            }
            else if (underlineIv == view)
            {
                settings.isUnderline = !settings.isUnderline;
                underlineIv.setSelected(settings.isUnderline);
            }
            updatePreviewText();
        }
        else if (leftAlignIv == view || horzCenterIv == view || rightAlignIv == view || topAlignIv == view || vertCenterIv == view || bottomAlignIv == view)
        {
            // One click sets only one axis code; the other code keeps its last value from
            // loadSettings or from an earlier click.
            if (leftAlignIv == view)
            {
                horzGravityCode = 4;
            }
            else if (horzCenterIv == view)
            {
                horzGravityCode = 5;
            }
            else if (rightAlignIv == view)
            {
                horzGravityCode = 6;
            }
            else if (topAlignIv == view)
            {
                vertGravityCode = 1;
            }
            else if (vertCenterIv == view)
            {
                vertGravityCode = 2;
            }
            else if (bottomAlignIv == view)
            {
                vertGravityCode = 3;
            }

            // Combines the two codes into the 0 to 8 position. For example, vert 3 with horz 5
            // gives 7, the bottom centre label.
            if (vertGravityCode == 1 && horzGravityCode == 4)
            {
                settings.gravity = 0;
            }
            else if (vertGravityCode == 1 && horzGravityCode == 5)
            {
                settings.gravity = 1;
            }
            else if (vertGravityCode == 1 && horzGravityCode == 6)
            {
                settings.gravity = 2;
            }
            else if (vertGravityCode == 2 && horzGravityCode == 4)
            {
                settings.gravity = 3;
            }
            else if (vertGravityCode == 2 && horzGravityCode == 5)
            {
                settings.gravity = 4;
            }
            else if (vertGravityCode == 2 && horzGravityCode == 6)
            {
                settings.gravity = 5;
            }
            else if (vertGravityCode == 3 && horzGravityCode == 4)
            {
                settings.gravity = 6;
            }
            else if (vertGravityCode == 3 && horzGravityCode == 5)
            {
                settings.gravity = 7;
            }
            else if (vertGravityCode == 3 && horzGravityCode == 6)
            {
                settings.gravity = 8;
            }
            else
            {
                // The codes start at 0. Until both axes hold a value, no case matches, and gravity
                // and the preview stay as they are.
                return;
            }
            updatePreviewGravity(this);
        }
        else if (backBorderChk == view)
        {
            // Reads the checkbox after the click, so the model matches the new checked state.
            settings.isBorder = backBorderChk.isChecked();
            updateBorderColor();
        }
        else if (backColorChk == view)
        {
            settings.isBgColor = backColorChk.isChecked();
            updateBackgroundColor();
        }
        else if (customFontChk == view)
        {
            // Only the typeface is refreshed here; text, colour and size stay as they are.
            settings.isCustomFont = customFontChk.isChecked();
            resetPreviewTypeface();
        }
        else if (textSizeLeft == view)
        {
            // setProgress fires onProgressChanged, which updates textSize, the preview and the
            // size label. SeekBar keeps progress within 0 to 60.
            textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() - 1);
        }
        else if (textSizeRight == view)
        {
            textSizeSeekBar.setProgress(textSizeSeekBar.getProgress() + 1);
        }
    }

    /**
     * Background font scan for pickFont. It shows a wait dialog first, fills fontResult off the
     * main thread, and then hands the map to resultCallback unless stopTask was called.
     */
    class FontLoadTask extends CommonTask<Void, Void, Void>
    {
        /**
         * Holds the activity weakly and is read only to show the wait dialog when the activity is
         * not finishing.
         */
        WeakReference activityRef;
        ResultCallback<HashMap> resultCallback;
        HashMap fontResult;

        ProgressDialog progressDialog;
        /**
         * Set once by stopTask and checked at each stage, so a stopped task shows no dialog, skips
         * the scan and delivers nothing.
         */
        boolean stopped = false;

        public FontLoadTask(MemoWidgetSettingAct activity, ResultCallback<HashMap> resultCallback)
        {
            this.activityRef = new WeakReference(activity);
            this.resultCallback = resultCallback;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A task stopped before it starts shows no dialog.
            if (stopped || isCancelled())
            {
                return;
            }
            if (activityRef.get() != null)
            {
                MemoWidgetSettingAct activity = (MemoWidgetSettingAct) activityRef.get();
                if (!activity.isFinishing())
                {
                    // getString resolves through the enclosing activity, because this is an inner
                    // class.
                    String msg = getString(R.string.msg_wait_a_moment);
                    progressDialog = ProgressDialogX.show(activity, "", msg, true, true);
                }
            }
        }

        /**
         * The stopped flag guards against repeat calls, so cancel is requested at most once even
         * if both pickFont and onDestroy stop the same task.
         */
        public void stopTask()
        {
            if (!stopped)
            {
                stopped = true;
                // false lets a scan that is already running finish; the stopped checks then
                // discard its result.
                cancel(false);
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Skips the scan entirely if the task was stopped before the background step began.
            if (stopped || isCancelled())
            {
                return null;
            }

            // Stores the scanned system font map for onPostExecute to hand to the callback.
            fontResult = FontScanner.scanSystemFonts();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // The dialog is dismissed before the stop check, so it closes even when the result is
            // then discarded.
            if (progressDialog != null)
            {
                progressDialog.dismiss();
            }
            // A stopped task never calls the callback, so no picker opens after pickFont has
            // replaced this task or the activity is destroyed.
            if (stopped || isCancelled())
            {
                return;
            }
            // Delivers the font map once, then drops the callback, the map and the activity
            // reference so the finished task holds none of them.
            resultCallback.run(fontResult);
            resultCallback = null;
            fontResult = null;
            activityRef.clear();
        }
    }
}
