/*
 * Lets the user edit one memo home-screen widget's settings and see a live preview: the memo text,
 * colours, border, background, bold, italic or underline, one of nine text positions, text size, a
 * custom font file and a text shadow. onCreate fills a MemoData with defaults and then replaces it
 * with the stored record for the widget id, and onCreateView calls bindViews, which wires every
 * control to onClick and calls buildPreview. Each control changes a field of settings and then
 * calls a matching update method that redraws only the affected part of the inflated preview. The
 * OK button saves the record through MemoDataStore, tells the host activity, and broadcasts an
 * update to the widget providers for the size type.
 */
package app.dday.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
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

import androidx.fragment.app.Fragment;

import app.font.list.FontScanner;
import app.ui.dialog.DialogHelper;

import callback.ResultCallback;

import fontpicker.FontPicker;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import memodata.MemoData;
import memodata.MemoDataStore;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x1;
import org.test.flashtest.widgetmemo.MemoWidgetProvider2x2;
import org.test.flashtest.widgetmemo.MemoWidgetProviderResizable;
import org.test.flashtest.widgetmemo.MemoWidgetSettingFragAct;
import org.test.flashtest.widgetmemo.control.SelectedColorRectView;
import org.test.flashtest.widgetmemo.data.WidgetSendData;

import storage.AppPaths;

import textstyle.TextStyler;

/**
 * The fragment is its own click listener for every button, check box and colour swatch, and
 * onClick tells them apart by comparing the clicked view with the stored fields.
 */
public class MemoWidgetSettingFragment extends Fragment implements View.OnClickListener {
    /**
     * The settings being edited, shared by every update method and replaced as a whole by
     * loadSettings; saving writes this same object.
     */
    private MemoData settings;
    /**
     * Comes from the "widget_id" argument, or -1 if arguments exist without that key.
     */
    private int widgetId;
    /**
     * Stays 1 when the fragment has no arguments; otherwise it is the "size_type" argument or -1,
     * and 1, 2 and 6 are the values the preview and the broadcast handle.
     */
    private int sizeType = 1;

    private MemoWidgetSettingFragAct activity;

    // views
    private View previewView;
    /**
     * The one text view of the nine-slot preview grid that matches settings.gravity; the
     * others are kept invisible, and updates to size, colour, shadow and text touch only this
     * view.
     */
    private TextView selectedTextView;
    /**
     * Kept so that starting a new font scan, or destroying the fragment, can stop the scan still
     * running.
     */
    DataLoadTask loadTask;

    private EditText inputEdit;
    private ImageView inputCancelBtn;

    private TextView textColorLabel;
    private SelectedColorRectView textColorView;
    private SelectedColorRectView backColorView;
    private CheckBox backBorderChk;
    private SelectedColorRectView backBorderColorView;
    private CheckBox backColorChk;

    private CheckBox customFontChk;
    private EditText customFontPreview;
    private ImageView customFontChooser;

    private ImageView boldIv;
    private ImageView italicIv;
    private ImageView underlineIv;
    private ImageView leftAlignIv;
    private ImageView horzCenterIv;
    private ImageView rightIv;
    private ImageView topAlignIv;
    private ImageView vertCenterIv;
    private ImageView bottomIv;

    private ImageView textSizeLeft;
    private SeekBar textSizeSeekBar;
    private ImageView textSizeRight;
    private TextView textSizeValue;

    private LinearLayout previewHolder;

    private CheckBox shadowChk;
    private SelectedColorRectView shadowColorView;

    private Button okBtn;
    private Button cancelBtn;

    /**
     * Equals the offset of 5 that the seek bar listener adds to its progress and that buildPreview
     * subtracts.
     */
    final int minTextSize = 5;
    final int defaultTextSize = 10;
    /**
     * Number of back-and-forth swings of the shake animation that buildPreview runs on the empty
     * memo input.
     */
    final int shakeCycles = 7;

    /**
     * Multiplies by the display's scaledDensity and truncates to a whole number, so 10 sp at a
     * scale of 2.0 gives 20.0 and 7 sp at 1.5 gives 10.0, not 10.5.
     */
    float spToPx(Context context, float sp) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale);
    }

    /**
     * Stores the id and size type in the arguments bundle so they survive re-creation of the
     * fragment; onCreate reads them back.
     */
    public static MemoWidgetSettingFragment newInstance(int widgetId, int sizeType) {
        MemoWidgetSettingFragment f = new MemoWidgetSettingFragment();
        Bundle args = new Bundle();
        args.putInt("widget_id", widgetId);
        args.putInt("size_type", sizeType);
        f.setArguments(args);
        return f;
    }

    /**
     * Starts with an empty MemoData so settings is not null before onCreate loads the stored
     * record.
     */
    public MemoWidgetSettingFragment() {
        super();
        this.settings = new MemoData();
    }

    // loads the font list in the background and hands it to the callback
    class DataLoadTask extends CommonTask<Void, Void, Void> {
        /**
         * Created in onPreExecute only while the activity is alive, so onPostExecute must check it
         * for null before dismissing.
         */
        ProgressDialog progressDialog;
        /**
         * Holds the activity weakly so a scan running in the background does not keep a finished
         * activity in memory.
         */
        WeakReference activityRef;
        /**
         * Set by stopTask; checked at each stage so a stopped task neither shows a dialog nor
         * delivers its result.
         */
        boolean stopped = false;
        ResultCallback callback;
        /**
         * Font map from FontScanner.scanSystemFonts, written on the background thread and read in
         * onPostExecute.
         */
        HashMap result;

        /**
         * The callback is held strongly until it has run once, then dropped in onPostExecute.
         */
        public DataLoadTask(MemoWidgetSettingFragAct act, ResultCallback callback) {
            activityRef = new WeakReference(act);
            this.callback = callback;
        }

        /**
         * Shows the wait dialog only if the task is still wanted and the activity exists and is
         * not finishing, so no dialog is shown on a dying window.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!stopped && !isCancelled() && activityRef.get() != null && !((MemoWidgetSettingFragAct) activityRef.get()).isFinishing()) {
                String message = getString(R.string.msg_wait_a_moment);
                progressDialog = ProgressDialogX.show((Context) activityRef.get(), "", message, true, true);
            }
        }

        /**
         * Safe to call more than once because the flag makes the second call do nothing; cancel is
         * passed false, so the scan is not interrupted while it runs and the flag is what keeps
         * its result from being used.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                this.cancel(false);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * The scan is skipped if the task was stopped before it began, which leaves result null.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if (!stopped && !isCancelled()) {
                result = FontScanner.scanSystemFonts();
            }
            return null;
        }

        /**
         * A cancelled task never gets here, so stopTask dismisses the dialog too; the callback
         * runs only when the task was not stopped or cancelled, and the references are then
         * cleared so the callback runs at most once.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!stopped && !isCancelled()) {
                this.callback.run(this.result);
                this.callback = null;
                this.result = null;
                this.activityRef.clear();
            }
        }
    }

    /**
     * Scans the system fonts in the background, then opens a FontPicker seeded with the current
     * font path and info; the picker's answer updates the settings and the previews.
     */
    private void pickCustomFont() {
        // Stopping the earlier scan keeps two pickers from opening when the chooser is tapped
        // twice quickly.
        if (this.loadTask != null) {
            this.loadTask.stopTask();
        }

        // The scan result is passed as the picker's font list, so the picker opens only after the
        // scan has finished.
        this.loadTask = new DataLoadTask(this.activity, new ResultCallback<HashMap>() {
            @Override
            public void run(HashMap result) {
                onFontsLoaded(result);
            }

            public void onFontsLoaded(HashMap result) {
                FontPicker dialog = new FontPicker();
                dialog.pick(activity, settings.customFontPath, settings.fontPreviewText, result, new ResultCallback<String[]>() {
                    @Override
                    public void run(String[] result) {
                        applySelection(result);
                    }

                    // The selection is read as name, file path and info, in that order.
                    public void applySelection(String[] selection) {
                        // Any answer that is not exactly three entries, including a null answer,
                        // is ignored and leaves the settings unchanged.
                        if (selection != null && selection.length == 3) {
                            // The name is taken only when both name and path are non-empty, and
                            // then it is shown in the font preview even if the file check below
                            // fails.
                            if (!TextUtils.isEmpty(selection[0]) && !TextUtils.isEmpty(selection[1])) {
                                settings.customFontName = selection[0];
                                customFontPreview.setText(settings.customFontName);
                                File file = new File(selection[1]);
                                // The path and typeface are taken only for a readable regular
                                // file; the widget preview changes font only when custom fonts are
                                // already turned on.
                                if (file.exists() && file.canRead() && file.isFile()) {
                                    settings.customFontPath = file.getAbsolutePath();
                                    customFontPreview.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
                                    if (settings.isCustomFont) {
                                        selectedTextView.setTypeface(Typeface.createFromFile(file.getAbsolutePath()));
                                    }
                                }
                            }

                            // The info entry is stored whenever three entries arrive, even when
                            // the name or path was empty.
                            settings.fontPreviewText = selection[2];
                        }

                    }
                });
            }
        });
        // A single null Void argument is passed because doInBackground ignores its arguments.
        this.loadTask.startTask(new Void[]{null});
    }

    /**
     * Shows all four border strips in the border colour when borders are on and hides them
     * otherwise; INVISIBLE keeps their space in the layout, so the preview size does not change.
     */
    private void updateBorders() {
        if (this.previewView != null) {

            View topBorderView = this.previewView.findViewById(R.id.border_top);
            View bottomBorderView = this.previewView.findViewById(R.id.border_bottom);
            View leftBorderView = this.previewView.findViewById(R.id.border_left);
            View rightBorderView = this.previewView.findViewById(R.id.border_right);
            if (this.settings.isBorder) {
                topBorderView.setVisibility(View.VISIBLE);
                bottomBorderView.setVisibility(View.VISIBLE);
                leftBorderView.setVisibility(View.VISIBLE);
                rightBorderView.setVisibility(View.VISIBLE);
                topBorderView.setBackgroundColor(this.settings.borderColor);
                bottomBorderView.setBackgroundColor(this.settings.borderColor);
                leftBorderView.setBackgroundColor(this.settings.borderColor);
                rightBorderView.setBackgroundColor(this.settings.borderColor);
            } else {
                topBorderView.setVisibility(View.INVISIBLE);
                bottomBorderView.setVisibility(View.INVISIBLE);
                leftBorderView.setVisibility(View.INVISIBLE);
                rightBorderView.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Paints the preview's memo_widget container with the background colour, or with 0, a fully
     * transparent colour, when the background is turned off.
     */
    private void updateBackground() {
        if (this.previewView != null) {
            ViewGroup previewLayout = (ViewGroup) this.previewView.findViewById(R.id.memo_widget);
            if (this.settings.isBgColor) {
                previewLayout.setBackgroundColor(this.settings.bgColor);
            } else {
                previewLayout.setBackgroundColor(0);
            }

        }
    }

    /**
     * Broadcasts APPWIDGET_UPDATE to the provider class for the size type: 1 picks the 2x1
     * provider, 2 the 2x2 and 6 the resizable one.
     */
    private void sendWidgetUpdate(Context context, Parcelable wsd) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = null;
        Intent updateIntent = null;
        // The provider is chosen by settings.sizeType, which onCreate copies from the fragment
        // arguments.
        if (this.settings.sizeType == 1) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x1.class));
            updateIntent = new Intent(context, MemoWidgetProvider2x1.class);
        } else if (this.settings.sizeType == 2) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProvider2x2.class));
            updateIntent = new Intent(context, MemoWidgetProvider2x2.class);
        } else if (this.settings.sizeType == 6) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, MemoWidgetProviderResizable.class));
            updateIntent = new Intent(context, MemoWidgetProviderResizable.class);
        }

        // For any other size type the ids stay null and nothing is sent; nothing is sent either
        // when the provider has no placed widgets.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            updateIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            updateIntent.putExtra("appWidgetIds", appWidgetIds);
            // Each id of the chosen provider is sent, not only the one being edited, under both
            // the standard key and the provider's own key, along with the parcel naming the edited
            // widget.
            updateIntent.putExtra("ZMemoWidgetParent_Ids_Key", appWidgetIds);
            updateIntent.putExtra("ZMemoWidgetParent_Data_Key", wsd);
            context.sendBroadcast(updateIntent);
        }

    }

    /**
     * Re-renders the preview after the text position changed: it moves the selection marks on the
     * six alignment icons, restyles all nine slots, and makes the slot for settings.gravity
     * the visible selectedTextView.
     */
    private void updateAlignment(Context context) {
        if (this.previewView != null) {

            // All six icons are cleared first because each position selects exactly one vertical
            // and one horizontal icon below.
            leftAlignIv.setSelected(false);
            horzCenterIv.setSelected(false);
            rightIv.setSelected(false);
            topAlignIv.setSelected(false);
            vertCenterIv.setSelected(false);
            bottomIv.setSelected(false);


            // Calling this may clear settings.customFontPath if the stored file has gone missing.
            File fontFile = this.getCustomFontFile();

            // Positions run row by row: 0 to 2 are the top row, 3 to 5 the middle, 6 to 8 the
            // bottom, with left, centre and right in each row; position 5 therefore selects
            // vertical centre and right.
            switch (this.settings.gravity) {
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
                    rightIv.setSelected(true);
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
                    rightIv.setSelected(true);
                    break;
                case 6:
                    bottomIv.setSelected(true);
                    leftAlignIv.setSelected(true);
                    break;
                case 7:
                    bottomIv.setSelected(true);
                    horzCenterIv.setSelected(true);
                    break;
                case 8:
                    bottomIv.setSelected(true);
                    rightIv.setSelected(true);
            }

            View previewLayout = this.previewView;
            CharSequence buttonText = this.settings.memoText;
            // The same converted size is given to every slot so that a slot shown later matches
            // the current text size.
            int fontSize = (int) this.spToPx(context, (float) this.settings.textSize);
            // Maps each position index to its text view id; the nine ids cover the three-by-three
            // grid of the preview layout.
            Hashtable tvTable = new Hashtable();
            tvTable.put(0, R.id.top_left_text);
            tvTable.put(1, R.id.top_text);
            tvTable.put(2, R.id.top_right_text);
            tvTable.put(3, R.id.left_text);
            tvTable.put(4, R.id.center_text);
            tvTable.put(5, R.id.right_text);
            tvTable.put(6, R.id.bottom_left_text);
            tvTable.put(7, R.id.bottom_text);
            tvTable.put(8, R.id.bottom_right_text);

            // All slots receive the same treatment, so the order of the table's iteration does not
            // matter.
            Iterator it = tvTable.values().iterator();

            while (it.hasNext()) {
                int key = (Integer) it.next();
                TextView tmpTextView = (TextView) previewLayout.findViewById(key);
                tmpTextView.setVisibility(View.INVISIBLE);
                // TextStyler is used only when at least one style flag is set; with none set the
                // plain memo text is shown.
                if (this.settings.isBold || this.settings.isItalic || this.settings.isUnderline) {
                    TextStyler buttonTextStyler = new TextStyler();
                    buttonText = buttonTextStyler.applyStyle(buttonText, this.settings.isBold, this.settings.isItalic, this.settings.isUnderline);
                }

                tmpTextView.setText(buttonText);
                tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
                tmpTextView.setTextColor(this.settings.textColor);
                // A custom typeface is applied only when custom fonts are on and the font file
                // still exists.
                if (this.settings.isCustomFont && fontFile != null) {
                    tmpTextView.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
                }

                // A shadow is drawn only when custom fonts are also on; otherwise a transparent
                // shadow colour hides it.
                if (this.settings.isShadow && this.settings.isCustomFont) {
                    tmpTextView.setShadowLayer(0.1F, 0.0F, 2.0F, this.settings.shadowColor);
                } else {
                    tmpTextView.setShadowLayer(0.1F, 0.0F, 2.0F, 0);
                }
            }

            // The position must be 0 to 8; any other value finds no id in the table.
            TextView tmpTextView1 = (TextView) previewLayout.findViewById((Integer) tvTable.get(this.settings.gravity));
            if (this.settings.isBold || this.settings.isItalic || this.settings.isUnderline) {
                TextStyler buttonTextStyler1 = new TextStyler();
                buttonText = buttonTextStyler1.applyStyle(buttonText, this.settings.isBold, this.settings.isItalic, this.settings.isUnderline);
            }

            tmpTextView1.setText(buttonText);
            tmpTextView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
            tmpTextView1.setTextColor(this.settings.textColor);
            tmpTextView1.setVisibility(View.VISIBLE);
            // Later size, colour, shadow and text updates act on this view until the position
            // changes again.
            this.selectedTextView = tmpTextView1;
        }
    }

    /**
     * Only the visible slot is recoloured; updateAlignment and buildPreview recolour the hidden
     * ones when the position changes.
     */
    private void updateTextColor() {
        if (this.selectedTextView != null) {

            this.selectedTextView.setTextColor(this.settings.textColor);
        }
    }

    /**
     * Restyles the memo text with the current bold, italic and underline flags, shows it in the
     * visible slot, and mirrors the plain text into the activity's memoTextView.
     */
    private void updatePreviewText() {
        if (this.previewView != null && this.selectedTextView != null) {

            CharSequence buttonText = this.settings.memoText;
            if (this.settings.isBold || this.settings.isItalic || this.settings.isUnderline) {
                TextStyler buttonTextStyler = new TextStyler();
                buttonText = buttonTextStyler.applyStyle(buttonText, this.settings.isBold, this.settings.isItalic, this.settings.isUnderline);
            }

            this.selectedTextView.setText(buttonText);
            // The activity receives the unstyled text, while the preview gets the styled one.
            this.activity.memoTextView.setText(this.settings.memoText);
        }
    }

    /**
     * Applies or removes the custom typeface on all nine slots after the custom font box is
     * toggled, then shows the selected slot again because the loop hides every slot.
     */
    private void updateFontStyle() {
        if (this.previewView != null) {

            File fontFile = this.getCustomFontFile();
            View previewLayout = this.previewView;
            Hashtable tvTable = new Hashtable();
            tvTable.put(0, R.id.top_left_text);
            tvTable.put(1, R.id.top_text);
            tvTable.put(2, R.id.top_right_text);
            tvTable.put(3, R.id.left_text);
            tvTable.put(4, R.id.center_text);
            tvTable.put(5, R.id.right_text);
            tvTable.put(6, R.id.bottom_left_text);
            tvTable.put(7, R.id.bottom_text);
            tvTable.put(8, R.id.bottom_right_text);

            Iterator it = tvTable.values().iterator();

            while (it.hasNext()) {
                int key = (Integer) it.next();
                TextView tmpTextView = (TextView) previewLayout.findViewById(key);
                tmpTextView.setVisibility(View.INVISIBLE);
                // When custom fonts are on but the file is gone, the slots keep whatever typeface
                // they had.
                if (this.settings.isCustomFont) {
                    if (fontFile != null) {
                        tmpTextView.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
                    }
                } else {
                    // A null typeface with style 0 returns the slot to the default plain font.
                    tmpTextView.setTypeface((Typeface) null, 0);
                }
            }

            // This assumes selectedTextView was set by buildPreview; the loop above leaves all
            // nine slots hidden until this line.
            this.selectedTextView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Shows the shadow only when both the shadow option and custom fonts are on, matching the rule
     * used when the preview is built.
     */
    private void updateShadow() {
        if (this.selectedTextView != null) {

            if (this.settings.isShadow && this.settings.isCustomFont) {
                this.selectedTextView.setShadowLayer(0.1F, 0.0F, 2.0F, this.settings.shadowColor);
            } else {
                this.selectedTextView.setShadowLayer(0.1F, 0.0F, 2.0F, 0);
            }

        }
    }

    /**
     * Called from the seek bar listener each time progress changes, including when buildPreview
     * sets the progress from the loaded settings.
     */
    private void updateTextSize(Context context) {
        if (this.selectedTextView != null) {

            int fontSize = (int) this.spToPx(context, (float) this.settings.textSize);
            this.selectedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
            this.selectedTextView.setTextColor(this.settings.textColor);
        }
    }

    /**
     * Looks up every control, registers this fragment as their click listener, adds the text and
     * seek bar listeners, and builds the preview last so the preview can push the loaded settings
     * into controls whose listeners are already in place.
     */
    private void bindViews(View view) {
        this.inputEdit = (EditText) view.findViewById(R.id.inputEdit);
        this.inputCancelBtn = (ImageView) view.findViewById(R.id.inputCancelBtn);
        this.textColorLabel = (TextView) view.findViewById(R.id.textColorTv);
        this.textColorView = (SelectedColorRectView) view.findViewById(R.id.textColorValueView);
        this.backColorView = (SelectedColorRectView) view.findViewById(R.id.backColorValueView);
        this.backBorderChk = (CheckBox) view.findViewById(R.id.backBorderChk);
        this.backBorderColorView = (SelectedColorRectView) view.findViewById(R.id.backBorderColorValueView);
        this.backColorChk = (CheckBox) view.findViewById(R.id.backColorChk);
        this.customFontChk = (CheckBox) view.findViewById(R.id.customFontChk);
        this.customFontPreview = (EditText) view.findViewById(R.id.customFontPreviewTv);
        this.customFontChooser = (ImageView) view.findViewById(R.id.customFontChooserIv);
        this.textSizeValue = (TextView) view.findViewById(R.id.textSizeValueTv);
        this.previewHolder = (LinearLayout) view.findViewById(R.id.previewHolder);
        this.okBtn = (Button) view.findViewById(R.id.okBtn);
        this.cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        this.boldIv = (ImageView) view.findViewById(R.id.boldIv);
        this.italicIv = (ImageView) view.findViewById(R.id.italicIv);
        this.underlineIv = (ImageView) view.findViewById(R.id.underlineIv);
        this.leftAlignIv = (ImageView) view.findViewById(R.id.leftAlignIv);
        this.horzCenterIv = (ImageView) view.findViewById(R.id.horzCenterIv);
        this.rightIv = (ImageView) view.findViewById(R.id.rightIv);
        this.topAlignIv = (ImageView) view.findViewById(R.id.topAlignIv);
        this.vertCenterIv = (ImageView) view.findViewById(R.id.vertCenterIv);
        this.bottomIv = (ImageView) view.findViewById(R.id.bottomIv);
        this.textSizeLeft = (ImageView) view.findViewById(R.id.textSizeLeft);
        this.textSizeSeekBar = (SeekBar) view.findViewById(R.id.textSizeSeekBar);
        this.textSizeRight = (ImageView) view.findViewById(R.id.textSizeRight);
        this.shadowColorView = (SelectedColorRectView) view.findViewById(R.id.shadowColorValueView);
        this.shadowChk = (CheckBox) view.findViewById(R.id.shadowChk);
        this.textColorView.setOnClickListener(this);
        this.backColorView.setOnClickListener(this);
        this.backBorderColorView.setOnClickListener(this);
        this.customFontChooser.setOnClickListener(this);
        this.okBtn.setOnClickListener(this);
        this.cancelBtn.setOnClickListener(this);
        this.inputCancelBtn.setOnClickListener(this);
        this.boldIv.setOnClickListener(this);
        this.italicIv.setOnClickListener(this);
        this.underlineIv.setOnClickListener(this);
        this.leftAlignIv.setOnClickListener(this);
        this.horzCenterIv.setOnClickListener(this);
        this.rightIv.setOnClickListener(this);
        this.topAlignIv.setOnClickListener(this);
        this.vertCenterIv.setOnClickListener(this);
        this.bottomIv.setOnClickListener(this);
        this.backBorderChk.setOnClickListener(this);
        this.backColorChk.setOnClickListener(this);
        this.customFontChk.setOnClickListener(this);
        this.textSizeLeft.setOnClickListener(this);
        this.textSizeRight.setOnClickListener(this);
        this.shadowChk.setOnClickListener(this);
        this.shadowColorView.setOnClickListener(this);
        // With a maximum of 60 and the offset of 5 in the listener, text size ranges from 5 to 65.
        this.textSizeSeekBar.setMax(60);
        this.customFontPreview.setBackgroundColor(Color.parseColor("#00000000"));
        // Copies typed text into settings.memoText and refreshes the preview.
        this.inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The comparison skips the update when the text already matches, as happens when
                // buildPreview puts the loaded memo text into the field.
                if (!s.toString().equals(settings.memoText)) {
                    settings.memoText = s.toString();
                    updatePreviewText();
                }

            }
        });
        // The seek bar is the only place settings.textSize changes; the arrow buttons move the bar
        // and let this listener do the rest.
        this.textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives size 5 and progress 60 gives 65; a stored size of 10
                // corresponds to progress 5.
                settings.textSize = progress + 5;
                updateTextSize(activity);
                textSizeValue.setText("(" + settings.textSize + ")");
            }
        });
        // Runs after all listeners are attached, so setting the controls from the settings inside
        // buildPreview also fires those listeners.
        this.buildPreview(this.activity, this.previewHolder, settings.sizeType);
    }

    /**
     * Inflates the widget layout for the size type, sizes it, applies every setting to the nine
     * text slots, the background and the borders, places it in the holder, then sets the state of
     * each control from the settings.
     */
    private void buildPreview(Context context, ViewGroup previewHolder, int sizeType) {
        float density;
        // If the display metrics cannot be read, density falls back to 1.0, which selects the
        // low-density preview dimensions below.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;
        } catch (Exception e) {
            LogUtil.e(e);
            density = 1.0F;
        }

        float width = 0.0F;
        float height = 0.0F;
        View previewLayout = null;
        File fontFile = this.getCustomFontFile();
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService("layout_inflater");
        // Size type 1 uses the 2x1 layout; types 2 and 6 share the 2x2 layout; any other type
        // inflates nothing, so previewView and selectedTextView stay unset.
        if (sizeType == 1) {
            previewLayout = inflater.inflate(R.layout.widget_v_2x1, (ViewGroup) null);
            // At a density of 2.0 or more the preview uses the widget and _dp dimensions; below
            // that it uses the plain preview dimensions.
            if (density >= 2.0F) {
                width = this.getResources().getDimension(R.dimen.widget2x1With);
                height = this.getResources().getDimension(R.dimen.preview1x1Height_dp);
            } else {
                width = this.getResources().getDimension(R.dimen.preview2x1With);
                height = this.getResources().getDimension(R.dimen.preview1x1Height);
            }
        } else if (sizeType == 2 || sizeType == 6) {
            previewLayout = inflater.inflate(R.layout.widget_v_2x2, (ViewGroup) null);
            if (density >= 2.0F) {
                width = this.getResources().getDimension(R.dimen.widget2x1With);
                height = this.getResources().getDimension(R.dimen.preview2x2Height_dp);
            } else {
                width = this.getResources().getDimension(R.dimen.preview2x1With);
                height = this.getResources().getDimension(R.dimen.preview2x1With);
            }
        }

        // A stored preview size overrides the chosen dimensions, but only when both its width and
        // height are positive.
        if (this.settings.minWidth > 0 && this.settings.maxHeight > 0) {
            width = (float) this.settings.minWidth;
            height = (float) this.settings.maxHeight;
        }

        // Everything after this point needs a layout, so an unsupported size type leaves the
        // preview empty and the controls not filled in from the settings.
        if (previewLayout != null) {
            this.previewView = previewLayout;
            CharSequence buttonText = this.settings.memoText;
            int fontSize = (int) this.spToPx(context, (float) this.settings.textSize);
            View previewContentLayout = previewLayout.findViewById(R.id.memo_widget);
            Hashtable buttonTextView = new Hashtable();
            buttonTextView.put(0, R.id.top_left_text);
            buttonTextView.put(1, R.id.top_text);
            buttonTextView.put(2, R.id.top_right_text);
            buttonTextView.put(3, R.id.left_text);
            buttonTextView.put(4, R.id.center_text);
            buttonTextView.put(5, R.id.right_text);
            buttonTextView.put(6, R.id.bottom_left_text);
            buttonTextView.put(7, R.id.bottom_text);
            buttonTextView.put(8, R.id.bottom_right_text);

            // Every slot starts hidden and fully styled; only the slot for the current position is
            // then made visible.
            Iterator it = buttonTextView.values().iterator();

            while (it.hasNext()) {
                int key = (Integer) it.next();
                TextView textView = (TextView) previewLayout.findViewById(key);
                textView.setVisibility(View.INVISIBLE);
                if (this.settings.isBold || this.settings.isItalic || this.settings.isUnderline) {
                    TextStyler buttonTextStyler = new TextStyler();
                    buttonText = buttonTextStyler.applyStyle(buttonText, this.settings.isBold, this.settings.isItalic, this.settings.isUnderline);
                }

                textView.setText(buttonText);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
                textView.setTextColor(this.settings.textColor);
                if (this.settings.isCustomFont && fontFile != null) {
                    textView.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
                }

                if (this.settings.isShadow && this.settings.isCustomFont) {
                    textView.setShadowLayer(0.1F, 0.0F, 2.0F, this.settings.shadowColor);
                } else {
                    textView.setShadowLayer(0.1F, 0.0F, 2.0F, 0);
                }
            }

            // Assigning selectedTextView here, before the seek bar progress is set below, lets the
            // seek bar listener resize this view without a null check failing.
            TextView v1 = (TextView) previewLayout.findViewById((Integer) buttonTextView.get(this.settings.gravity));
            v1.setVisibility(View.VISIBLE);
            this.selectedTextView = v1;
            if (this.settings.isBgColor) {
                previewContentLayout.setBackgroundColor(this.settings.bgColor);
            } else {
                previewContentLayout.setBackgroundColor(0);
            }

            View topBorderView = previewLayout.findViewById(R.id.border_top);
            View bottomBorderView = previewLayout.findViewById(R.id.border_bottom);
            View leftBorderView = previewLayout.findViewById(R.id.border_left);
            View rightBorderView = previewLayout.findViewById(R.id.border_right);
            if (this.settings.isBorder) {
                topBorderView.setVisibility(View.VISIBLE);
                bottomBorderView.setVisibility(View.VISIBLE);
                leftBorderView.setVisibility(View.VISIBLE);
                rightBorderView.setVisibility(View.VISIBLE);
                topBorderView.setBackgroundColor(this.settings.borderColor);
                bottomBorderView.setBackgroundColor(this.settings.borderColor);
                leftBorderView.setBackgroundColor(this.settings.borderColor);
                rightBorderView.setBackgroundColor(this.settings.borderColor);
            } else {
                topBorderView.setVisibility(View.INVISIBLE);
                bottomBorderView.setVisibility(View.INVISIBLE);
                leftBorderView.setVisibility(View.INVISIBLE);
                rightBorderView.setVisibility(View.INVISIBLE);
            }

            // Any earlier preview is removed so rebuilding never stacks two previews in the
            // holder.
            previewHolder.removeAllViews();
            previewHolder.addView(previewLayout, (int) width, (int) height);
            this.textColorView.setFillColor(this.settings.textColor);
            this.backColorView.setFillColor(this.settings.bgColor);
            this.backBorderColorView.setFillColor(this.settings.borderColor);
            this.backBorderChk.setChecked(this.settings.isBorder);
            this.backColorChk.setChecked(this.settings.isBgColor);
            this.customFontChk.setChecked(this.settings.isCustomFont);
            this.inputEdit.setText(this.settings.memoText);
            // Setting the progress fires the seek bar listener, which sets textSize back to the
            // same value and updates the label and the selected slot.
            this.textSizeSeekBar.setProgress(this.settings.textSize - 5);
            this.textSizeValue.setText("(" + this.settings.textSize + ")");
            if (!TextUtils.isEmpty(this.settings.customFontName)) {
                this.customFontPreview.setText(this.settings.customFontName);
            }

            if (fontFile != null) {
                this.customFontPreview.setTypeface(Typeface.createFromFile(fontFile.getAbsolutePath()));
            }

            // An empty memo makes the input field shake 10 pixels sideways for one second with
            // shakeCycles swings.
            if (TextUtils.isEmpty(this.settings.memoText)) {
                Animation shake = new TranslateAnimation(0.0F, 10.0F, 0.0F, 0.0F);
                shake.setDuration(1000L);
                shake.setInterpolator(new CycleInterpolator(shakeCycles));
                this.inputEdit.startAnimation(shake);
            }

            // The shadow controls are usable only with a custom font; without one the box is shown
            // unchecked while settings.isShadow keeps its stored value.
            if (this.settings.isCustomFont) {
                this.shadowChk.setEnabled(true);
                this.shadowChk.setChecked(this.settings.isShadow);
                this.shadowColorView.setEnabled(true);
                this.updateShadow();
            } else {
                this.shadowChk.setEnabled(false);
                this.shadowChk.setChecked(false);
                this.shadowColorView.setEnabled(false);
            }

            this.shadowColorView.setFillColor(this.settings.shadowColor);
            if (this.settings.isBold) {
                this.boldIv.setSelected(true);
            } else {
                this.boldIv.setSelected(false);
            }

            if (this.settings.isItalic) {
                this.italicIv.setSelected(true);
            } else {
                this.italicIv.setSelected(false);
            }

            if (this.settings.isUnderline) {
                this.underlineIv.setSelected(true);
            } else {
                this.underlineIv.setSelected(false);
            }

            // The icons are only set, never cleared, because the views were just bound and start
            // unselected; updateAlignment clears them on later changes.
            switch (this.settings.gravity) {
                case 0:
                    this.topAlignIv.setSelected(true);
                    this.leftAlignIv.setSelected(true);
                    break;
                case 1:
                    this.topAlignIv.setSelected(true);
                    this.horzCenterIv.setSelected(true);
                    break;
                case 2:
                    this.topAlignIv.setSelected(true);
                    this.rightIv.setSelected(true);
                    break;
                case 3:
                    this.vertCenterIv.setSelected(true);
                    this.leftAlignIv.setSelected(true);
                    break;
                case 4:
                    this.vertCenterIv.setSelected(true);
                    this.horzCenterIv.setSelected(true);
                    break;
                case 5:
                    this.vertCenterIv.setSelected(true);
                    this.rightIv.setSelected(true);
                    break;
                case 6:
                    this.bottomIv.setSelected(true);
                    this.leftAlignIv.setSelected(true);
                    break;
                case 7:
                    this.bottomIv.setSelected(true);
                    this.horzCenterIv.setSelected(true);
                    break;
                case 8:
                    this.bottomIv.setSelected(true);
                    this.rightIv.setSelected(true);
            }
        }

    }

    /**
     * Returns the font file named by settings.customFontPath when it is a readable regular file, and
     * null when the path is empty or unusable.
     */
    private File getCustomFontFile() {
        File fontFile = null;
        if (!TextUtils.isEmpty(this.settings.customFontPath)) {
            fontFile = new File(this.settings.customFontPath);
            // A missing or unreadable file also clears the stored path, so the next save no longer
            // refers to it.
            if (!fontFile.exists() || !fontFile.canRead() || !fontFile.isFile()) {
                this.settings.customFontPath = "";
                fontFile = null;
            }
        }

        return fontFile;
    }

    /**
     * Default values for a widget with no stored record: bold black text centred on a yellow
     * background, no border, no custom font, size 10 and a white shadow colour that stays off.
     */
    private void resetSettings() {
        this.settings.bgColor = Color.YELLOW;
        this.settings.textColor = Color.BLACK;
        this.settings.borderColor = Color.parseColor("#7d000000");
        this.settings.gravity = 4;
        this.settings.isBold = true;
        this.settings.isItalic = false;
        this.settings.isUnderline = false;
        this.settings.isBorder = false;
        this.settings.isBgColor = true;
        this.settings.isCustomFont = false;
        this.settings.customFontPath = "";
        this.settings.customFontName = "";
        this.settings.customFontImgPath = "";
        this.settings.fontPreviewText = "";
        this.settings.title = "";
        this.settings.memoText = "";
        this.settings.memoTextBackup = "";
        this.settings.textSize = defaultTextSize;
        this.settings.isShadow = false;
        this.settings.shadowColor = Color.WHITE;
        this.settings.memoDate = null;
        this.settings.isDeleted = false;
        this.settings.widgetType = 0;
    }

    /**
     * Replaces settings with the record stored for widgetId and stamps it with the size type from
     * the arguments.
     */
    private void loadSettings() {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wwm = (WindowManager) this.activity.getSystemService("window");
            Display display = wwm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // The application context is passed so the store does not keep the activity alive.
        MemoDataStore dbManager = new MemoDataStore(this.getContext().getApplicationContext());
        MemoData wi = dbManager.load(this.widgetId);
        // The stored size type is replaced because the arguments say which widget size is being
        // configured.
        wi.sizeType = this.sizeType;
        this.settings = wi;
    }

    // Renders the selected text view into a PNG file inside the image folder.
    private File captureWidgetImage() {
        // Stays null if creating the file fails before the name is assigned; the caller also
        // checks that the file exists.
        File imageFile = null;

        // The folder is created first so the output stream below can open a file inside it.
        File folder = new File(AppPaths.memoImageDir);
        FileUtil.createFolderIfNoExist(folder);

        try {
            // The drawing cache produces a bitmap of the visible slot exactly as it is rendered,
            // custom font and shadow included.
            this.selectedTextView.setDrawingCacheEnabled(true);
            this.selectedTextView.buildDrawingCache();
            Bitmap bm = this.selectedTextView.getDrawingCache();
            FileOutputStream out = null;

            try {
                // The file name is the current time in milliseconds with no extension, so each
                // save writes a new file.
                imageFile = new File(folder, String.valueOf(System.currentTimeMillis()));
                out = new FileOutputStream(imageFile);
                if (bm == null || !bm.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    imageFile.delete();
                    imageFile = null;
                }
            } catch (Exception e) {
                LogUtil.e(e);
                if (imageFile != null) {
                    imageFile.delete();
                    imageFile = null;
                }
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }

            }

            // The cache is turned off and the bitmap recycled once written; OutOfMemoryError is
            // caught here and around the whole capture so a failed capture only leaves the image
            // path empty.
            try {
                this.selectedTextView.setDrawingCacheEnabled(false);
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
        }

        return imageFile;
    }

    /**
     * Synchronized so two saves cannot interleave writes to the same settings object.
     */
    private synchronized void saveSettings() {
        // The image path is cleared first so a save without a custom font never keeps an older
        // image.
        this.settings.customFontImgPath = "";
        if (this.settings.isCustomFont) {
            File imageFile = this.captureWidgetImage();
            if (imageFile != null && imageFile.exists()) {
                this.settings.customFontImgPath = imageFile.getAbsolutePath();
            }
        }

        // Marks the record as a memo display; onClick asks for confirmation before this overwrites
        // a record whose widgetType is 2 (a D-day).
        this.settings.widgetType = 1;
        this.settings.memoDate = new Date();
        MemoDataStore dbManager = new MemoDataStore(this.getContext().getApplicationContext());
        dbManager.save(this.settings);
        // The activity is given the widget id as a string, the widget type 1 (memo), the size type and
        // the memo text.
        this.activity.updateWidgetItem(String.valueOf(this.settings.widgetId), 1, this.settings.sizeType, this.settings.memoText);
    }

    /**
     * Opens the colour dialog seeded with defaultColor and passes the colour delivered to the
     * anonymous callback on to listener as an Integer.
     */
    private void showColorPicker(int defaultColor, ResultCallback listener) {
        final ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.show(this.activity, defaultColor);
        dialog.setListener(new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                listener.run(color);
            }
        });
        dialog.setAlphaSliderVisible(true);
        dialog.setHexVisible(true);
    }

    /**
     * Returns false when the memo text still equals memoTextBackup; otherwise it opens a
     * confirmation that finishes the activity on yes, and returns true while that dialog is open.
     */
    public boolean hasUnsavedChanges() {
        // Only the memo text is compared, so changes to colours, fonts or position alone never
        // count as unsaved.
        if (this.settings.memoTextBackup.equals(this.settings.memoText)) {
            return false;
        }

        String title = this.getString(R.string.confirm);
        String mesasge = this.getString(R.string.msg_close_question);
        // Declining leaves the activity open and the edits in place.
        DialogHelper.showConfirm(this.activity, title, mesasge, new ResultCallback() {
            @Override
            public void run(Object result) {
                onConfirmed((Boolean) result);
            }


            public void onConfirmed(Boolean confirmed) {
                if (confirmed) {
                    activity.finish();
                }

            }
        });
        return true;
    }

    /**
     * Returns the live object, not a copy, so changes by the caller are seen by the preview and by
     * the next save.
     */
    public MemoData getSettings() {
        return this.settings;
    }

    /**
     * Lifecycle order runs this before onCreate, so the activity field is set when loadSettings
     * and bindViews use it; the cast requires the host to be MemoWidgetSettingFragAct.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MemoWidgetSettingFragAct) activity;
    }

    /**
     * Each colour swatch opens the colour picker and on a result updates the swatch, the setting
     * and the matching part of the preview; the remaining controls change a setting and call one
     * update method.
     */
    @Override
    public void onClick(View v) {
        if (this.textColorView == v) {
            // The swatch's current colour is the picker's starting colour, so cancelling leaves it
            // unchanged.
            this.showColorPicker(this.textColorView.getFillColor(), new ResultCallback() {
                @Override
                public void run(Object result) {
                    onColorPicked((Integer) result);
                }

                public void onColorPicked(Integer color) {
                    if (color != null) {
                        textColorView.setFillColor(color);
                        settings.textColor = color;
                        updateTextColor();
                    }

                }
            });
        } else if (this.backColorView == v) {
            this.showColorPicker(this.backColorView.getFillColor(), new ResultCallback() {
                @Override
                public void run(Object result) {
                    onColorPicked((Integer) result);
                }

                public void onColorPicked(Integer color) {
                    if (color != null) {
                        backColorView.setFillColor(color);
                        settings.bgColor = color;
                        updateBackground();
                    }

                }
            });
        } else if (this.backBorderColorView == v) {
            this.showColorPicker(this.backBorderColorView.getFillColor(), new ResultCallback() {
                @Override
                public void run(Object result) {
                    onColorPicked((Integer) result);
                }

                public void onColorPicked(Integer color) {
                    if (color != null) {
                        backBorderColorView.setFillColor(color);
                        settings.borderColor = color;
                        updateBorders();
                    }

                }
            });
        } else if (this.customFontChooser == v) {
            this.pickCustomFont();
        } else if (this.okBtn == v) {
            // A record whose widgetType is 2 (a D-day) is confirmed with the user before being overwritten
            // with the memo display type 1.
            if (this.settings.widgetType == 2) {
                String confirmTitle = this.getString(R.string.confirm);
                String confirmMessage = this.getString(R.string.msg_do_you_want_to_overwrite) + "\n(" + this.getString(R.string.dday_display_normal) + " --> " + this.getString(R.string.dday_Memo) + ")";
                DialogHelper.showConfirm(this.activity, confirmTitle, confirmMessage, new ResultCallback() {
                    @Override
                    public void run(Object result) {
                        onConfirmed((Boolean) result);
                    }


                    public void onConfirmed(Boolean confirmed) {
                        if (confirmed) {
                            // The save comes before the broadcast, so the record is already stored
                            // when the providers are asked to update.
                            saveSettings();
                            WidgetSendData wsd = new WidgetSendData(String.valueOf(settings.widgetId));
                            sendWidgetUpdate(activity, wsd);
                            ToastUtil.show(activity, R.string.saved, Toast.LENGTH_SHORT);
                            activity.finishSetting(true);
                        }

                    }
                });
            } else {
                // Same steps as the confirmed branch above, without the dialog.
                this.saveSettings();
                WidgetSendData wsd = new WidgetSendData(String.valueOf(this.settings.widgetId));
                this.sendWidgetUpdate(this.activity, wsd);
                ToastUtil.show(this.activity, R.string.saved, Toast.LENGTH_SHORT);
                this.activity.finishSetting(true);
            }
        } else if (this.cancelBtn == v) {
            this.activity.finish();
        } else if (this.inputCancelBtn == v) {
            // Clearing the field runs the text watcher, which empties settings.memoText and the
            // preview.
            this.inputEdit.setText("");
        } else if (this.boldIv != v && this.italicIv != v && this.underlineIv != v) {
            if (this.leftAlignIv != v && this.horzCenterIv != v && this.rightIv != v && this.topAlignIv != v && this.vertCenterIv != v && this.bottomIv != v) {
                if (this.backBorderChk == v) {
                    this.settings.isBorder = this.backBorderChk.isChecked();
                    this.updateBorders();
                } else if (this.backColorChk == v) {
                    this.settings.isBgColor = this.backColorChk.isChecked();
                    this.updateBackground();
                } else if (this.customFontChk == v) {
                    // Turning custom fonts off also turns the shadow off, both in the box and in
                    // the settings, because the shadow is only drawn with a custom font.
                    this.settings.isCustomFont = this.customFontChk.isChecked();
                    if (this.settings.isCustomFont) {
                        this.shadowChk.setEnabled(true);
                        this.shadowColorView.setEnabled(true);
                    } else {
                        this.shadowChk.setEnabled(false);
                        this.shadowChk.setChecked(false);
                        this.shadowColorView.setEnabled(false);
                        this.settings.isShadow = false;
                        this.updateShadow();
                    }

                    this.updateFontStyle();
                } else if (this.textSizeLeft == v) {
                    // SeekBar clamps progress to 0 to 60, so the arrows stop at sizes 5 and 65; a
                    // real change fires the seek bar listener.
                    this.textSizeSeekBar.setProgress(this.textSizeSeekBar.getProgress() - 1);
                } else if (this.textSizeRight == v) {
                    this.textSizeSeekBar.setProgress(this.textSizeSeekBar.getProgress() + 1);
                } else if (this.shadowChk == v) {
                    this.settings.isShadow = this.shadowChk.isChecked();
                    this.updateShadow();
                } else if (this.shadowColorView == v) {
                    this.showColorPicker(this.shadowColorView.getFillColor(), new ResultCallback() {
                        @Override
                        public void run(Object result) {
                            onColorPicked((Integer) result);
                        }

                        public void onColorPicked(Integer color) {
                            if (color != null) {
                                shadowColorView.setFillColor(color);
                                settings.shadowColor = color;
                                updateShadow();
                            }

                        }
                    });
                }
            } else {
                // Horizontal icons set values 4 to 6 and vertical icons values 1 to 3; the pair
                // together chooses one of the nine positions.
                if (this.leftAlignIv == v) {
                    this.settings.horizontalAlign = 4;
                } else if (this.horzCenterIv == v) {
                    this.settings.horizontalAlign = 5;
                } else if (this.rightIv == v) {
                    this.settings.horizontalAlign = 6;
                } else if (this.topAlignIv == v) {
                    this.settings.verticalAlign = 1;
                } else if (this.vertCenterIv == v) {
                    this.settings.verticalAlign = 2;
                } else if (this.bottomIv == v) {
                    this.settings.verticalAlign = 3;
                }

                // text position index: row (vertical 1..3) times 3 plus column (horizontal 4..6)
                if (this.settings.verticalAlign == 1 && this.settings.horizontalAlign == 4) {
                    this.settings.gravity = 0;
                } else if (this.settings.verticalAlign == 1 && this.settings.horizontalAlign == 5) {
                    this.settings.gravity = 1;
                } else if (this.settings.verticalAlign == 1 && this.settings.horizontalAlign == 6) {
                    this.settings.gravity = 2;
                } else if (this.settings.verticalAlign == 2 && this.settings.horizontalAlign == 4) {
                    this.settings.gravity = 3;
                } else if (this.settings.verticalAlign == 2 && this.settings.horizontalAlign == 5) {
                    this.settings.gravity = 4;
                } else if (this.settings.verticalAlign == 2 && this.settings.horizontalAlign == 6) {
                    this.settings.gravity = 5;
                } else if (this.settings.verticalAlign == 3 && this.settings.horizontalAlign == 4) {
                    this.settings.gravity = 6;
                } else if (this.settings.verticalAlign == 3 && this.settings.horizontalAlign == 5) {
                    this.settings.gravity = 7;
                } else {
                    // If either alignment value is still outside its range, for example when only
                    // a vertical icon has been tapped on a record with no horizontal value, the
                    // click records that value and the preview is left as it was.
                    if (this.settings.verticalAlign != 3 || this.settings.horizontalAlign != 6) {
                        return;
                    }

                    this.settings.gravity = 8;
                }

                // For example vertical 2 with horizontal 6 gives position 5, and the preview then
                // shows the middle-right slot.
                this.updateAlignment(this.activity);
            }
        } else {
            // Each style icon toggles its flag and its own selected state; the other flags are
            // left alone.
            if (this.boldIv == v) {
                this.settings.isBold = !this.settings.isBold;
                this.boldIv.setSelected(this.settings.isBold);
            } else if (this.italicIv == v) {
                this.settings.isItalic = !this.settings.isItalic;
                this.italicIv.setSelected(this.settings.isItalic);
            } else if (this.underlineIv == v) {
                this.settings.isUnderline = !this.settings.isUnderline;
                this.underlineIv.setSelected(this.settings.isUnderline);
            }

            // Only the visible slot is restyled here; the hidden slots pick up the styles the next
            // time updateAlignment runs.
            this.updatePreviewText();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments widgetId stays 0 and sizeType keeps its default of 1.
        if (this.getArguments() != null) {
            this.widgetId = this.getArguments().getInt("widget_id", -1);
            this.sizeType = this.getArguments().getInt("size_type", -1);
        }

        // Defaults are set first so a failed load still leaves usable settings; a successful load
        // replaces the whole object.
        try {
            this.resetSettings();
            this.loadSettings();
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // The ids are set again after loading so they hold even when the load failed and the
        // defaults were kept.
        this.settings.widgetId = this.widgetId;
        this.settings.sizeType = this.sizeType;
    }

    /**
     * The layout is inflated without a parent; bindViews then builds the preview from the settings
     * loaded in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.widget_memo_setting, (ViewGroup) null);
        this.bindViews(mainView);
        return mainView;
    }

    /**
     * Stops a running font scan so its picker does not open after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.loadTask != null) {
            this.loadTask.stopTask();
        }

    }

    /**
     * Nothing is added to the state bundle, so edits not yet saved are rebuilt from the stored
     * record when the fragment is re-created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
