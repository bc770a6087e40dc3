/*
 * Renders a memo or D-day home-screen widget from per-widget settings and keeps those settings in
 * step with the widget host. updateWidget resets the shared settings object to defaults and fills
 * it through loadSettings, using stored MemoData first and per-widget preferences otherwise. It
 * then records the host's current size, saves the result, and builds RemoteViews that show the
 * text in one of nine positioned text views or as a font preview image. onReceive sends custom
 * broadcasts to updateWidgetWithData or onUpdate, and sends time changes and update broadcasts to
 * onUpdate for every id of the concrete provider class. onDeleted drops stored data for removed
 * widgets, and subclasses supply the sizing behaviour.
 */
package org.test.flashtest.widgetmemo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import textstyle.TextStyler;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

import memodata.MemoDataStore;
import memodata.MemoData;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;

import prefs.PrefUtil;

/**
 * The settings field is one mutable object reused across calls. updateWidget relies on
 * resetDefaults and loadSettings running before any field is read, so values from a previously
 * rendered widget id do not carry over.
 */
public abstract class MemoWidgetParent extends AppWidgetProvider
{
    /**
     * Default memo text size, used by the constructor and resetDefaults, and as the preference
     * fallback when display density is 2 or lower.
     */
    final int defaultTextSize = 10;

    /**
     * Fallback text size used instead of defaultTextSize when density exceeds 2, so dense screens
     * get smaller text unless a size was stored.
     */
    final int smallTextSize = 7;

    /**
     * Working state for the widget currently being rendered. loadSettings may replace this
     * reference with the stored object.
     */
    private MemoData settings = new MemoData();

    /**
     * Seeds the same defaults as resetDefaults. Gravity 4 selects center_text, widgetType 0 takes
     * the plain memo path, and displayType 1 selects the D-day label form.
     */
    public MemoWidgetParent()
    {
        settings.bgColor = Color.YELLOW;
        settings.textColor = Color.BLACK;
        settings.borderColor = Color.parseColor("#7d000000");
        settings.gravity = 4; // center
        settings.isBold = true;
        settings.isItalic = false;
        settings.isUnderline = false;
        settings.isBorder = false;
        settings.isBgColor = true;

        settings.isCustomFont = false;
        settings.customFontPath = "";
        settings.customFontName = "";
        settings.customFontImgPath = "";
        settings.fontPreviewText = "";
        settings.title = "";

        settings.memoText = "Zipper" + "\n" + "Memo";
        settings.memoTextBackup = "";
        settings.textSize = defaultTextSize;
        settings.isShadow = false;
        settings.shadowColor = 0xffffffff;
        settings.memoDate = null;
        settings.ddayDate = null;
        settings.isDeleted = false;
        settings.widgetType = 0;

        settings.displayType = 1;
    }

    /**
     * Multiplies by scaledDensity, which includes the user's font scale, then truncates toward
     * zero. For example, 10 at scaledDensity 2.75 gives 27.5, which is returned as 27.0.
     */
    static float toScaledPixels(Context ctx, float size)
    {
        final Resources r = ctx.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        int scaledSizeInPixels = (int)(size * metrics.scaledDensity);
        return scaledSizeInPixels;
    }

    /**
     * 두 날짜에 대한 날짜수 차이 계산
     * 
     * @return if s2 later than s1 return plus value. otherwise return minus value
     */
    private int daysBetween(Date s1, Date s2)
    {
        // The result is s2 minus s1 in days. With s1 as the target and s2 as today, three days
        // after the target gives 3 and three days before gives -3.
        int offset = 0;
        // Both instants are moved to local midnight so the time of day is ignored; a late-evening
        // target checked early the next morning still differs by exactly one day.
        Calendar d1 = Calendar.getInstance();
        d1.setTimeInMillis(s1.getTime());
        d1.set(Calendar.HOUR_OF_DAY, 0);
        d1.set(Calendar.MINUTE, 0);
        d1.set(Calendar.SECOND, 0);
        d1.set(Calendar.MILLISECOND, 0);

        Calendar d2 = Calendar.getInstance();
        d2.setTimeInMillis(s2.getTime());
        d2.set(Calendar.HOUR_OF_DAY, 0);
        d2.set(Calendar.MINUTE, 0);
        d2.set(Calendar.SECOND, 0);
        d2.set(Calendar.MILLISECOND, 0);

        // rounded so that days shortened or lengthened by daylight saving time still count as whole days
        offset = (int)Math.round((d2.getTimeInMillis() - d1.getTimeInMillis()) / (double)(24 * 60 * 60 * 1000));
        return offset;
    }

    /**
     * Reads the density of the default display. Any failure falls back to 1.0, which makes
     * loadSettings choose defaultTextSize and makes updateWidget treat dp sizes as pixels.
     */
    private float getDisplayDensity(Context ctx)
    {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            return dm.density;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return 1.0f;
    }

    /**
     * Restores every field to the constructor's defaults but leaves the widget id and size fields
     * untouched. updateWidget sets widgetId first and depends on it surviving this call.
     */
    private void resetDefaults()
    {
        settings.bgColor = Color.YELLOW;
        settings.textColor = Color.BLACK;
        settings.borderColor = Color.parseColor("#7d000000");
        settings.gravity = 4; // center
        settings.isBold = true;
        settings.isItalic = false;
        settings.isUnderline = false;
        settings.isBorder = false;
        settings.isBgColor = true;

        settings.isCustomFont = false;
        settings.customFontPath = "";
        settings.customFontName = "";
        settings.customFontImgPath = "";
        settings.fontPreviewText = "";
        settings.title = "";

        settings.memoText = "Zipper" + "\n" + "Memo";
        settings.memoTextBackup = "";
        settings.textSize = defaultTextSize;
        settings.isShadow = false;
        settings.shadowColor = 0xffffffff;
        settings.memoDate = null;
        settings.ddayDate = null;
        settings.isDeleted = false;
        settings.widgetType = 0;

        settings.displayType = 1;
    }

    /**
     * 동일한 크기의 비트맵으로 설정하는 메소드
     */
    private static void setScaledBitmap(RemoteViews remoteViews, int viewId, Bitmap bitmap)
    {
        // Draws the source onto a fresh ARGB_8888 bitmap of the same size with an identity matrix,
        // so the pixels are copied unchanged with filtering and dithering on. A null source throws
        // NullPointerException at getWidth, which updateWidget catches.
        int bwidth = bitmap.getWidth();
        int bheight = bitmap.getHeight();
        Bitmap newBitmap = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        Canvas c = new Canvas(newBitmap);
        Matrix m = new Matrix();
        c.drawBitmap(bitmap, m, paint);
        remoteViews.setImageViewBitmap(viewId, newBitmap);
    }

    /**
     * 위젯을 갱신한다.
     * 
     * @param sizeType 1 for the 2x1 layout, otherwise the 2x2 layout
     */
    protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int sizeType)
    {
        // widgetId must be set before loadSettings, which uses it as the storage and preference
        // key; resetDefaults does not clear it.
        settings.widgetId = appWidgetId;

        resetDefaults();
        // loadSettings may swap settings for the stored MemoData, so everything below reads
        // through the field rather than an earlier reference.
        loadSettings(context);
        CharSequence text = settings.memoText;
        // The stored size is converted once here; later changes to settings.textSize in this call
        // do not affect the rendered size.
        int textSize = (int)toScaledPixels(context, settings.textSize);

        // A custom font is shown only as a pre-rendered preview image. If that file is gone, the
        // flag is cleared and the widget falls back to styled text, and this cleared state is what
        // gets saved below.
        if (settings.isCustomFont) {
            if (!new File(settings.customFontImgPath).exists()) {
                settings.customFontImgPath = "";
                settings.isCustomFont = false;
            }
        } else {
            settings.customFontImgPath = "";
        }
        // sizeType 1 selects the 2x1 layout; every other value uses 2x2.
        int layoutId = R.layout.widget_v_2x2;
        if (1 == sizeType) {
            layoutId = R.layout.widget_v_2x1;
        }

        // Host sizes arrive in dp and are stored in pixels; for example, a minimum width of 110 dp
        // at density 2.0 is stored as 220.
        float displayDensity = getDisplayDensity(context);
        boolean imageWidget = false;
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        settings.minWidth = (int)(minWidthDp * displayDensity);
        settings.minHeight = (int)(minHeightDp * displayDensity);

        settings.maxWidth = (int)(maxWidthDp * displayDensity);
        settings.maxHeight = (int)(maxHeightDp * displayDensity);

        // widget data store
        MemoDataStore memoDataStore = new MemoDataStore(context.getApplicationContext());
        // Saving here persists the defaults or preference values plus the current size, so later
        // loadSettings calls for this id take the stored-data path.
        memoDataStore.save(settings);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(), layoutId);
        // Keys are gravity indexes 0-8 in row order, from top-left to bottom-right. All nine text
        // views are hidden first so only the one chosen below shows, even if gravity changed since
        // the last render.
        Hashtable<Integer, Integer> map = new Hashtable<Integer, Integer>();
        map.put(0, R.id.top_left_text);
        map.put(1, R.id.top_text);
        map.put(2, R.id.top_right_text);
        map.put(3, R.id.left_text);
        map.put(4, R.id.center_text);
        map.put(5, R.id.right_text);
        map.put(6, R.id.bottom_left_text);
        map.put(7, R.id.bottom_text);
        map.put(8, R.id.bottom_right_text);
        Collection<Integer> keySet = map.values();
        for (Integer resId : keySet) {
            updateViews.setViewVisibility(resId, View.INVISIBLE);
        }
        // gravity must be 0-8. Any other value makes map.get return null, and unboxing it into
        // displayId throws NullPointerException.
        int displayId = map.get(settings.gravity);
        PendingIntent pending = null;
        Intent intent = null;
        // Type 2 opens the D-day viewer and replaces the memo text with the title plus a day
        // count; every other type opens the settings screen and shows memoText. Both intents carry
        // the widget id, size type and widget type.
        if (2 == settings.widgetType) { // dday widget
            intent = new Intent(context, MemoWidgetDDayViewAct.class);
            intent.putExtra("INTENT_WIDGET_ID", appWidgetId);
            intent.putExtra("INTENT_SIZE_TYPE", sizeType);
            intent.putExtra("INTENT_WIDGET_TYPE", settings.widgetType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            text = settings.title;
            int displayMode = settings.displayType;
            // displayType 2 shows the signed day difference through calc_day_format. Without a
            // target date, only the title is shown.
            if (2 == displayMode) {
                if (settings.ddayDate != null) {
                    String dayFormat = context.getString(R.string.calc_day_format);
                    Date curDate = new Date(System.currentTimeMillis());
                    int diff = daysBetween(settings.ddayDate, curDate);
                    text = settings.title + "\n" + String.format(dayFormat, diff);
                }
            } else if (1 == displayMode) {
                // Picks a label by the sign of diff. Three days past the target gives 3 and the
                // plus format with 3; three days before gives -3 and the minus format with 3; the
                // target day itself uses dday_display_normal.
                if (settings.ddayDate != null) {
                    Date curDate = new Date(System.currentTimeMillis());
                    int diff = daysBetween(settings.ddayDate, curDate);
                    String day = "";
                    if (diff > 0) {
                        day = String.format(context.getString(R.string.calc_dday_plus_format), Math.abs(diff));
                    } else if (diff < 0) {
                        day = String.format(context.getString(R.string.calc_dday_minus_format), Math.abs(diff));
                    } else {
                        day = context.getString(R.string.dday_display_normal);
                    }
                    text = settings.title + "\n" + day;
                }
            }

        } else {
            intent = new Intent(context, MemoWidgetSettingFragAct.class);
            intent.putExtra("INTENT_WIDGET_ID", appWidgetId);
            intent.putExtra("INTENT_SIZE_TYPE", sizeType);
            intent.putExtra("INTENT_WIDGET_TYPE", settings.widgetType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Android 12 and later require PendingIntent mutability to be declared explicitly. The
        // request code is the truncated current time, so successive updates usually get distinct
        // codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE); // (android 12 or above)
        } else {
            pending = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Only the visible text view gets the click handler here; the preview image gets the same
        // intent further down when it is used.
        updateViews.setOnClickPendingIntent(displayId, pending);
        // Styling runs only when bold, italic or underline is set; otherwise the plain text is
        // passed through untouched.
        if (settings.isBold || settings.isItalic || settings.isUnderline) {
            TextStyler textStyle = new TextStyler();
            text = textStyle.applyStyle(text, settings.isBold, settings.isItalic, settings.isUnderline);
        }

        updateViews.setTextViewText(displayId, text);
        // The converted value is applied to the remote TextView in pixel units.
        updateViews.setTextViewTextSize(displayId, TypedValue.COMPLEX_UNIT_PX, textSize);
        updateViews.setInt(displayId, "setTextColor", settings.textColor);
        updateViews.setViewVisibility(displayId, View.VISIBLE);

        // On success the text view is hidden and the image is shown in its place. If decoding
        // fails or memory runs out, the error is logged, imageWidget stays false, and the text
        // view, already made visible above, stays as the display.
        if (settings.isCustomFont) {
            Bitmap previewImgBm = null;
            try {
                previewImgBm = BitmapFactory.decodeFile(settings.customFontImgPath);
                setScaledBitmap(updateViews, R.id.textDisplayIv, previewImgBm);
                updateViews.setViewVisibility(displayId, View.INVISIBLE);
                imageWidget = true;
                updateViews.setViewVisibility(R.id.textDisplayIv, View.VISIBLE);
                updateViews.setOnClickPendingIntent(R.id.textDisplayIv, pending);
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                LogUtil.e(e);
            }

        }
        // Hides the image view whenever the preview was not used, clearing any image left from an
        // earlier render.
        if (!imageWidget) {
            updateViews.setViewVisibility(R.id.textDisplayIv, View.INVISIBLE);
        }

        // background
        if (settings.isBgColor) {
            // When isBgColor is false, the root is set transparent explicitly rather than keeping
            // the previous color.
            updateViews.setInt(R.id.memo_widget, "setBackgroundColor", settings.bgColor);
        } else {
            updateViews.setInt(R.id.memo_widget, "setBackgroundColor", Color.TRANSPARENT);
        }

        // border
        if (settings.isBorder) {
            // border visible
            updateViews.setViewVisibility(R.id.border_top, View.VISIBLE);
            updateViews.setViewVisibility(R.id.border_bottom, View.VISIBLE);
            updateViews.setViewVisibility(R.id.border_left, View.VISIBLE);
            updateViews.setViewVisibility(R.id.border_right, View.VISIBLE);

            // All four edge views share borderColor; the default is semi-transparent black.
            updateViews.setInt(R.id.border_top, "setBackgroundColor", settings.borderColor);
            updateViews.setInt(R.id.border_bottom, "setBackgroundColor", settings.borderColor);
            updateViews.setInt(R.id.border_left, "setBackgroundColor", settings.borderColor);
            updateViews.setInt(R.id.border_right, "setBackgroundColor", settings.borderColor);

        } else {
            // border invisible
            updateViews.setViewVisibility(R.id.border_top, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.border_bottom, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.border_left, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.border_right, View.INVISIBLE);
        }

        // Request an update
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * 설정정보를 로딩한다.
     */
    protected void loadSettings(Context context)
    {
        // Density is read up front so it can choose the text-size fallback if the preference path
        // is taken.
        float displayDensity = getDisplayDensity(context);

        // widget data store
        MemoDataStore memoDataStore = new MemoDataStore(context.getApplicationContext());
        // When stored MemoData exists, it replaces settings entirely and the method returns. The
        // preference reads and the gravity-to-alignment mapping below run only for widgets without
        // stored data.
        MemoData memoData = memoDataStore.load(settings.widgetId);
        if (memoData != null) {
            settings = memoData;
            return;
        }

        // Each read falls back to the value already in settings, which updateWidget has just reset
        // to defaults.
        settings.bgColor = PrefUtil.getInt(context, settings.widgetId, "memo_bgcolor", settings.bgColor);
        settings.textColor = PrefUtil.getInt(context, settings.widgetId, "memo_textcolor", settings.textColor);
        settings.borderColor = PrefUtil.getInt(context, settings.widgetId, "memo_border_color", settings.borderColor);
        settings.gravity = PrefUtil.getInt(context, settings.widgetId, "memo_gravity", settings.gravity);
        settings.isBold = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_bold", settings.isBold);
        settings.isItalic = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_italic", settings.isItalic);
        settings.isUnderline = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_underline", settings.isUnderline);
        settings.isBorder = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_border", settings.isBorder);
        settings.isBgColor = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_bgcolor", settings.isBgColor);

        settings.isCustomFont = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_customfont",
                settings.isCustomFont);
        settings.customFontPath = PrefUtil.getString(context, settings.widgetId, "memo_custom_font_path",
                settings.customFontPath);
        settings.customFontName = PrefUtil.getString(context, settings.widgetId, "memo_custom_font_name",
                settings.customFontName);
        settings.customFontImgPath = PrefUtil.getString(context, settings.widgetId, "memo_custom_font_imgpath",
                settings.customFontImgPath);
        settings.fontPreviewText = PrefUtil.getString(context, settings.widgetId, "memo_font_preview_text",
                settings.fontPreviewText);

        settings.title = PrefUtil.getString(context, settings.widgetId, "memo_title", settings.title);
        settings.memoText = PrefUtil.getString(context, settings.widgetId, "memo_text", settings.memoText);
        // An empty or missing stored text is replaced so the widget never renders blank;
        // memoTextBackup then mirrors the final text.
        if (TextUtils.isEmpty(settings.memoText)) {
            settings.memoText = "Zipper\nMemo";
        }
        settings.memoTextBackup = settings.memoText;

        // Density above 2 makes the fallback 7 instead of 10; a stored memo_textsize wins either
        // way.
        if (displayDensity > 2) {
            settings.textSize = PrefUtil.getInt(context, settings.widgetId, "memo_textsize", smallTextSize);
        } else {
            settings.textSize = PrefUtil.getInt(context, settings.widgetId, "memo_textsize", defaultTextSize);
        }

        settings.isShadow = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_shadow", settings.isShadow);
        settings.shadowColor = PrefUtil.getInt(context, settings.widgetId, "memo_shadow_color", settings.shadowColor);
        // Zero, which is also the missing-key default, or a negative value means no date; only a
        // positive value becomes a Date.
        long dateInLong = PrefUtil.getLong(context, settings.widgetId, "memo_date", 0);
        if (dateInLong > 0) {
            try {
                settings.memoDate = new Date(dateInLong);
            } catch (Exception e) {
                LogUtil.e(e);
                settings.memoDate = null;
            }
        } else {
            settings.memoDate = null;
        }

        // Same rule as memo_date: only a positive stored value yields a D-day target, and
        // otherwise updateWidget shows just the title.
        long dDateInLong = PrefUtil.getLong(context, settings.widgetId, "memo_dday_date", 0);
        if (dDateInLong > 0) {
            try {
                settings.ddayDate = new Date(dDateInLong);
            } catch (Exception e) {
                LogUtil.e(e);
                settings.ddayDate = null;
            }
        } else {
            settings.ddayDate = null;
        }
        settings.isDeleted = PrefUtil.getBoolean(context, settings.widgetId, "memo_is_deleted", settings.isDeleted);
        settings.widgetType = PrefUtil.getInt(context, settings.widgetId, "memo_widget_type", settings.widgetType);

        settings.displayType = PrefUtil.getInt(context, settings.widgetId, "memo_display_type", settings.displayType);

        // map the gravity index to a vertical (1-3) and a horizontal (4-6) alignment
        switch (settings.gravity) {
        // top
            case 0: // top-left
                // Equivalent to vertical = gravity / 3 + 1 and horizontal = gravity % 3 + 4; for
                // gravity 5 that gives 2 and 6, center-right. Values outside 0-8 leave both fields
                // unchanged.
                settings.verticalAlign = 1;
                settings.horizontalAlign = 4;
                break;
            case 1: // top-center
                settings.verticalAlign = 1;
                settings.horizontalAlign = 5;
                break;
            case 2: // top-right
                settings.verticalAlign = 1;
                settings.horizontalAlign = 6;
                break;
            // center
            case 3: // center-left
                settings.verticalAlign = 2;
                settings.horizontalAlign = 4;
                break;
            case 4: // center-center
                settings.verticalAlign = 2;
                settings.horizontalAlign = 5;
                break;
            case 5: // center-right
                settings.verticalAlign = 2;
                settings.horizontalAlign = 6;
                break;
            // bottom
            case 6: // bottom-left
                settings.verticalAlign = 3;
                settings.horizontalAlign = 4;
                break;
            case 7: // bottom-center
                settings.verticalAlign = 3;
                settings.horizontalAlign = 5;
                break;
            case 8: // bottom-right
                settings.verticalAlign = 3;
                settings.horizontalAlign = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Resizing is handled by the subclass through updateWidgetSize, called with the same manager
     * and widget id.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions)
    {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int minWidthDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidthDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // adjust view width/height when user changed the size.
        updateWidgetSize(context, appWidgetManager, appWidgetId);
    }

    /**
     * Implemented by each concrete provider to react to a host-reported size change.
     */
    protected abstract void updateWidgetSize(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Called from onReceive with the broadcast's widget ids and its Parcelable extra; how
     * widgetData is read is up to the subclass.
     */
    protected abstract void updateWidgetWithData(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds, Object widgetData);

    /**
     * Removes each deleted widget's stored MemoData so stored data does not outlive the widget. A
     * null id array is skipped.
     */
    @Override
    public void onDeleted(Context context, int[] widgetIds)
    {
        super.onDeleted(context, widgetIds);

        // widget data store
        if (widgetIds != null) {
            MemoDataStore memoDataStore = new MemoDataStore(context.getApplicationContext());
            for (int i = 0; i < widgetIds.length; i++) {
                memoDataStore.delete(widgetIds[i]);
            }
        }
    }

    /**
     * Broadcasts carrying the ids extra skip the framework's dispatch. With a data extra they go
     * to updateWidgetWithData; without one they go to onUpdate with the given ids.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.hasExtra("ZMemoWidgetParent_Ids_Key")) { // 데이터 갱신이 필요할때
            int[] appWidgetIds = intent.getExtras().getIntArray("ZMemoWidgetParent_Ids_Key");

            if (intent.hasExtra("ZMemoWidgetParent_Data_Key")) {
                Parcelable widgetData = intent.getExtras().getParcelable("ZMemoWidgetParent_Data_Key");
                updateWidgetWithData(context, AppWidgetManager.getInstance(context), appWidgetIds, widgetData);
            } else { // 데이터가 없으면 기존 데이터를 이용
                onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
            }
        } else {
            // All other broadcasts get normal provider handling first. For a time change or an
            // update broadcast, the ids are then re-queried for this instance's concrete class so
            // day counts refresh across all its widgets. Exceptions are logged, not rethrown.
            super.onReceive(context, intent);

            try {
                String strAction = intent.getAction();
                if (Intent.ACTION_TIME_CHANGED.equals(strAction)
                        || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(strAction)) {
                    int[] appWidgetIds = null;
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    // An instance of any other subclass leaves appWidgetIds null, and no update
                    // runs.
                    if (this instanceof MemoWidgetProvider2x1) {
                        ComponentName me = new ComponentName(context, MemoWidgetProvider2x1.class);
                        appWidgetIds = appWidgetManager.getAppWidgetIds(me);
                    } else if (this instanceof MemoWidgetProvider2x2) {
                        ComponentName me = new ComponentName(context, MemoWidgetProvider2x2.class);
                        appWidgetIds = appWidgetManager.getAppWidgetIds(me);
                    } else if (this instanceof MemoWidgetProviderResizable) {
                        ComponentName me = new ComponentName(context, MemoWidgetProviderResizable.class);
                        appWidgetIds = appWidgetManager.getAppWidgetIds(me);
                    }
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

    }
}
