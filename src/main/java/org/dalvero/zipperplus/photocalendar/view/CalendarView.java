/*
 * Draws a Sunday-first month grid with a title row, weekday labels and six rows of days, where
 * days of the neighbouring months fill the gaps. Dates whose image the activity supplies get a
 * bitmap behind the number. setActivity and setToday must run before the first draw, because
 * onDraw returns early while todayKey is null and updateMonthRange calls the activity.
 * onSizeChanged derives the tile, text and button geometry that onDraw depends on. Selection can
 * be set by column and row in setSelection or by matching selectedDay inside onDraw; both keep
 * selectionBounds current and are saved and restored through a Bundle.
 */
package org.dalvero.zipperplus.photocalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

import org.dalvero.zipperplus.photocalendar.ShowCalendarActivity;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;

/**
 * Row 0 of the seven tile rows holds the title and weekday labels, and rows 1 to 6 hold days.
 */
public class CalendarView extends View {
    private Context appContext;
    private ShowCalendarActivity activity;

    private float tileWidth; // width of a cell in the grid
    private float tileHeight; // height of a cell in the grid

    private float textOffsetX; // x offset for text in day cell
    private float textBaselineY; // baseline Y with tile
    private int selectedRow; // row of current selection
    private int selectedColumn; // column of current selection

    /**
     * Calendar.DAY_OF_WEEK of the 1st, where Sunday is 1, so the 1st sits in column firstWeekday -
     * 1.
     */
    private int firstWeekday;
    private int daysInMonth;
    private int daysInPrevMonth;

    /**
     * month is zero-based, as Calendar.MONTH returns it.
     */
    public int year;
    public int month;
    public int day;
    /**
     * Day of the shown month that onDraw outlines; updateCalendar resets it to 1 when it exceeds
     * the new month's length.
     */
    public int selectedDay;

    /**
     * Start of the shown month and start of the next month in local time, so a timestamp t lies in
     * the month when start <= t < end.
     */
    public long monthStartMillis;
    public long monthEndMillis;

    private float titleTextSize;
    private float weekdayTextSize;
    private float dayTextSize;
    private float otherMonthTextSize;
    private float labelOffset;
    private float borderWidth;
    private String[] dayLabels;
    /**
     * Built as year.month.day with a zero-based month, so it matches the keys onDraw builds for
     * each cell.
     */
    public String todayKey;

    private String headerText;

    private Paint textPaint;
    private Paint lightPaint;
    private Paint darkPaint;
    private Paint highlightPaint;
    private Paint backgroundPaint;

    private Paint otherMonthPaint;
    private Paint dayColorPaint;
    private int sundayColor;
    private int saturdayColor;
    private int weekdayColor;
    private int foregroundColor;
    private int darkColor;
    private int selectedTextColor;

    private final Rect selectionBounds = new Rect();
    private final RectF selectionRect = new RectF();
    private Drawable prevMonthIcon;
    private Drawable nextMonthIcon;
    public Rect prevButtonBounds;
    /**
     * View width and height, stored by onSizeChanged; x positions the next-month button.
     */
    private int x;
    public Rect nextButtonBounds;
    private int y;
    /**
     * headerBounds.top is the title baseline; headerTouchBounds is the padded area above it that
     * covers the drawn text.
     */
    public Rect headerBounds;
    public Rect headerTouchBounds;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CalendarView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Resolves every paint colour and both arrow icons once, so that onDraw only changes colours
     * and text sizes.
     */
    @SuppressWarnings("deprecation")
    private void initView(Context context) {
        appContext = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        darkPaint = new Paint();
        darkPaint.setColor(getResources().getColor(R.color.cal_dark));
        highlightPaint = new Paint();
        highlightPaint.setColor(getResources().getColor(R.color.cal_hilite));
        lightPaint = new Paint();
        lightPaint.setColor(getResources().getColor(R.color.cal_light));
        foregroundColor = getResources().getColor(R.color.cal_foreground);
        darkColor = getResources().getColor(R.color.cal_dark);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(foregroundColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setSubpixelText(true);
        textPaint.setDither(true);
        textPaint.setFakeBoldText(false);

        otherMonthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        otherMonthPaint.setColor(darkColor);
        otherMonthPaint.setStyle(Paint.Style.FILL);
        dayColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dayColorPaint.setColor(foregroundColor);
        dayColorPaint.setStyle(Paint.Style.FILL);

        sundayColor = getResources().getColor(R.color.cal_sunday);
        saturdayColor = getResources().getColor(R.color.cal_satday);
        weekdayColor = getResources().getColor(R.color.cal_normalday);
        selectedTextColor = Color.rgb(255, 255, 255);

        prevMonthIcon = getResources().getDrawable(R.drawable.prev_month);
        prevMonthIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        nextMonthIcon = getResources().getDrawable(R.drawable.next_month);
        nextMonthIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Render an icon scaled to size percent
     */
    private void drawIconScaled(Canvas canvas, Drawable icon, float size) {
        canvas.save();
        Rect b = icon.getBounds();

        float x = b.exactCenterX();
        float y = b.exactCenterY();

        // Values of 1 or more are read as percent and smaller ones as a fraction, so 60 and 0.6
        // both scale by 0.6; translating to the centre first keeps the icon centred while it
        // shrinks.
        float scale = (size >= 1) ? (size / (float) 100) : size;

        canvas.translate(x, y);
        canvas.scale(scale, scale);
        canvas.translate(-x, -y);

        icon.draw(canvas);
        canvas.restore();
    }

    /**
     * compute rectangle for a cell on the grid, shrunk by padding
     */
    private void computeCellRectF(int x, int y, RectF rect, int padding) {
        // Each edge is truncated to whole pixels before padding is applied on all four sides.
        rect.set((int) (x * getTileWidth() + padding), (int) (y * getTileHeight() + padding), (int) (x * getTileWidth() + getTileWidth() - padding), (int) (y * getTileHeight() + getTileHeight() - padding));
    }

    /**
     * compute rectangle for a cell on the grid
     */
    private void computeCellRect(int x, int y, Rect rect) {
        rect.set((int) (x * getTileWidth()), (int) (y * getTileHeight()), (int) (x * getTileWidth() + getTileWidth()), (int) (y * getTileHeight() + getTileHeight()));
    }

    /**
     * change month
     */
    public void shiftMonth(int direction) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        // Calendar is lenient, so adding -1 to January gives December of the prior year; the day
        // stays 1, so updateCalendar sees the weekday of the new month's 1st.
        cal.add(Calendar.MONTH, direction);

        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        // updateCalendar recomputes the month data from the year and month fields, not from cal.
        updateCalendar(cal, true);
    }

    public void updateMonthInfo() {
        // days in this month and weekday of its first day
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        // Day of week of the 1st and the month length fix where every number in the grid lands.
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        firstWeekday = cal.get(Calendar.DAY_OF_WEEK);

        Calendar lastMonth = Calendar.getInstance();
        // For January, month - 1 is -1, which the lenient Calendar rolls to December of the prior
        // year; this gives the first number shown from the previous month.
        lastMonth.set(year, month - 1, 1);
        daysInPrevMonth = lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A zero-based month index of 2 gives the suffix 03.
        headerText = String.format("%d.%02d", year, (month + 1));
    }

    public void onCalendarChanged() {
    }

    public int getSelX() {
        return selectedColumn;
    }

    public int getSelY() {
        return selectedRow;
    }

    public float getTileHeight() {
        return tileHeight;
    }

    public float getTileWidth() {
        return tileWidth;
    }

    /**
     * bUpdateDateList is not read here; updateMonthRange still notifies the activity each time.
     */
    public void updateCalendar(Calendar cal, boolean bUpdateDateList) {
        updateMonthInfo();
        updateMonthRange();
        int selWeek = cal.get(Calendar.DAY_OF_WEEK);
        // handle switch months
        int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Column selWeek - 1 of row 1 is where setSelection finds day 1, so a selected 31 that the
        // new month lacks falls back to the 1st.
        if (selectedDay > max) {
            setSelection(selWeek - 1, 1);
        }

        invalidate();
    }

    public void updateMonthRange() {
        // The deprecated Date constructor takes years since 1900 and rolls month 12 over to
        // January of the next year, so December's end is the next year's start.
        Date monthSDate = new Date(year - 1900, month, 1);
        Date monthEDate = new Date(year - 1900, month + 1, 1);
        monthStartMillis = monthSDate.getTime();
        monthEndMillis = monthEDate.getTime();

        // Requires setActivity first, because activity is dereferenced without a check.
        activity.onMonthRangeChanged();
    }

    /**
     * draw the view
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setToday has supplied todayKey and the weekday labels.
        if (todayKey == null) {
            return;
        }

        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), backgroundPaint);

        // draw grid
        for (int i = 0; i < 7; i++) {
            // Vertical lines start 0.4 tile below the top of the day rows' first row, at the 0.6
            // separator, leaving the title area free; each is doubled one pixel to the right in
            // the highlight colour.
            canvas.drawLine(i * getTileWidth(), 1 * getTileHeight() - getTileHeight() * 0.4f, i * getTileWidth(), 7 * getTileHeight(), lightPaint);
            canvas.drawLine(i * getTileWidth() + 1, 1 * getTileHeight() - getTileHeight() * 0.4f, i * getTileWidth() + 1, 7 * getTileHeight(), highlightPaint);
        }

        // draw label/day separator
        canvas.drawLine(0, getTileHeight() * 0.6f, getWidth(), getTileHeight() * 0.6f, lightPaint);
        canvas.drawLine(0, getTileHeight() * 0.6f + 1, getWidth(), getTileHeight() * 0.6f + 1, highlightPaint);
        for (int i = 1; i <= 7; i++) {
            canvas.drawLine(0, i * getTileHeight(), getWidth(), i * getTileHeight(), lightPaint);
            canvas.drawLine(0, 1 + i * getTileHeight(), getWidth(), 1 + i * getTileHeight(), highlightPaint);
        }

        // month label
        textPaint.setColor(foregroundColor);
        textPaint.setTextSize(titleTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dayColorPaint.setTextAlign(Paint.Align.CENTER);
        // The title baseline is headerBounds.top, as set in onSizeChanged.
        canvas.drawText(headerText, headerBounds.left + headerBounds.width() / 2, headerBounds.top, textPaint);

        Rect moneval = new Rect();
        textPaint.getTextBounds(headerText, 0, 1, moneval);

        // previous month button (drawable)
        int prevButtonTop = (headerBounds.top - (int) (Math.abs(textPaint.getFontMetrics().ascent) / 2f));
        prevButtonTop -= prevMonthIcon.getIntrinsicHeight() / 2;
        prevMonthIcon.getBounds().top = prevButtonTop;
        prevMonthIcon.getBounds().bottom = prevMonthIcon.getBounds().top + prevMonthIcon.getIntrinsicHeight();

        // next month button (drawable)
        int nextButtontop = (headerBounds.top - (int) (Math.abs(textPaint.getFontMetrics().ascent) / 2f));
        nextButtontop -= nextMonthIcon.getIntrinsicHeight() / 2;
        nextMonthIcon.getBounds().top = nextButtontop;
        nextMonthIcon.getBounds().bottom = nextMonthIcon.getBounds().top + nextMonthIcon.getIntrinsicHeight();
        // Only the drawing is scaled to 60 percent; prevButtonBounds and nextButtonBounds keep the
        // full-size, padded touch areas.
        drawIconScaled(canvas, prevMonthIcon, 60);
        drawIconScaled(canvas, nextMonthIcon, 60);

        // day label
        Paint boldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boldPaint.setTextSize(weekdayTextSize);
        boldPaint.setSubpixelText(true);
        boldPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 7; i++) {
            if (i == 0) {
                boldPaint.setColor(getResources().getColor(R.color.cal_sunday));
            } else if (i == 6) {
                boldPaint.setColor(getResources().getColor(R.color.cal_satday));
            } else {
                boldPaint.setColor(getResources().getColor(R.color.cal_normalday));
            }
            // Labels sit at twice the title baseline, below the title and above the 0.6 separator;
            // dayLabels must hold seven entries, Sunday first.
            canvas.drawText(dayLabels[i], i * getTileWidth() + textOffsetX, textBaselineY * 2, boldPaint);
        }

        // draw days
        int daynum1 = daysInPrevMonth - firstWeekday + 2;
        int daynum2 = 1;
        textPaint.setTextSize(dayTextSize);
        int lastDayWeek = 0;
        for (int i = 1; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                // Only the first day row can hold days of the previous month, in the columns
                // before the 1st.
                if (i == 1 && j < firstWeekday - 1) { // 1주차 앞뒤
                    // previous month day
                    canvas.drawText(String.valueOf(daynum1), j * getTileWidth() + textOffsetX, i * getTileHeight() + textBaselineY, otherMonthPaint);
                    daynum1++;
                } else {
                    // After the last day, next-month numbers 1, 2, … fill only the rest of the row
                    // that holds the last day; later rows stay empty.
                    if (daynum2 > daysInMonth) { // 1..28,29,30,31..마지막날 이후
                        if (i == lastDayWeek) {
                            // next month day
                            canvas.drawText(String.valueOf(daynum2 - daysInMonth), j * getTileWidth() + textOffsetX, i * getTileHeight() + textBaselineY, otherMonthPaint);
                            daynum2++;
                        }
                        continue;
                    }

                    //이미지 있으면 출력.
                    boolean bTitleTextInImage = false;
                    // A non-null bitmap is stretched over the whole cell and moves the number
                    // towards the top-left in white so it stays readable.
                    Bitmap bmp = activity.getDayImage(daynum2);
                    if (bmp != null) {
                        bTitleTextInImage = true;
                        Rect rt = new Rect();
                        computeCellRect(j, i, rt);
                        canvas.drawBitmap(bmp, null, rt, null);
                    }

                    // Dragging the selection along here keeps the outline on the same date when
                    // the month layout or size changes.
                    if (selectedDay == daynum2) {
                        setSelX(j);
                        setSelY(i);
                        computeCellRect(getSelX(), getSelY(), selectionBounds);
                        computeCellRectF(getSelX(), getSelY(), selectionRect, 2);
                    }

                    // show current day
                    String strCurday = year + "." + month + "." + daynum2;
                    if (todayKey.equals(strCurday)) {
                        Paint np = new Paint(Paint.ANTI_ALIAS_FLAG);
                        np.setColor(Color.rgb(103, 58, 183));
                        np.setStyle(Paint.Style.FILL);
                        np.setAlpha(50);
                        float radius = Math.min(getTileWidth(), getTileHeight()) * 0.38f;
                        // The circle is centred on the text's vertical middle, the baseline plus
                        // half of ascent plus descent, and its radius is 0.38 of the smaller tile
                        // side.
                        canvas.drawCircle((j * getTileWidth()) + getTileWidth() / 2f, (i * getTileHeight() + textBaselineY) + (textPaint.descent() + textPaint.ascent()) / 2f, radius, np);
                    }

                    if (j == 0) {
                        textPaint.setColor(sundayColor);
                        dayColorPaint.setColor(sundayColor);
                    } else if (j == 6) {
                        textPaint.setColor(saturdayColor);
                        dayColorPaint.setColor(saturdayColor);
                    } else {
                        textPaint.setColor(weekdayColor);
                        dayColorPaint.setColor(weekdayColor);
                    }

                    // The colour set above for the column is used only when there is no image.
                    if (bTitleTextInImage) {
                        textPaint.setColor(selectedTextColor);
                        canvas.drawText(Integer.toString(daynum2), (j * getTileWidth() + textOffsetX / 2f), (i * getTileHeight() + textBaselineY / 2f), textPaint);
                    } else {
                        canvas.drawText(Integer.toString(daynum2), j * getTileWidth() + textOffsetX, i * getTileHeight() + textBaselineY, textPaint);
                    }

                    // Remembers which row the last day fell in for the next-month fill.
                    if (daynum2 == daysInMonth) lastDayWeek = i;
                    daynum2++;
                }
            }
        }

        // draw selection border
        Paint selP = new Paint(Paint.ANTI_ALIAS_FLAG);
        selP.setColor(Color.LTGRAY);
        selP.setStyle(Paint.Style.STROKE);
        selP.setStrokeWidth(borderWidth);

        Rect selBound = new Rect(selectionBounds);
        // Insetting by half the stroke width keeps the whole border inside the cell.
        selBound.inset((int) (borderWidth / 2f), (int) (borderWidth / 2f));
        canvas.drawRect(selBound, selP);

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState; setSelection here also notifies the
        // listener when the restored cell holds a valid day.
        Bundle icicle = (Bundle) state;
        setSelection(icicle.getInt("SEL_X"), icicle.getInt("SEL_Y"));
        super.onRestoreInstanceState(icicle.getParcelable("VIEW_STATE"));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is nested inside the Bundle so the selected column and row can
        // travel with it.
        Parcelable p = super.onSaveInstanceState();
        Bundle b = new Bundle();
        b.putInt("SEL_X", getSelX());
        b.putInt("SEL_Y", getSelY());
        b.putParcelable("VIEW_STATE", p);
        return b;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        x = w;
        y = h;

        // Seven columns and seven rows, with the first row used for the title and labels.
        setTileWidth((float) w / (float) 7);
        setTileHeight((float) h / ((float) 7 - 0.0f));

        computeCellRect(getSelX(), getSelY(), selectionBounds);

        titleTextSize = ScreenUtil.convertDpToPixel(20);
        weekdayTextSize = ScreenUtil.convertDpToPixel(16);
        dayTextSize = ScreenUtil.convertDpToPixel(16);
        labelOffset = getTileHeight() * 0.25f;
        otherMonthTextSize = ScreenUtil.convertDpToPixel(16);
        borderWidth = ScreenUtil.convertDpToPixel(2);

        otherMonthPaint.setTextSize(otherMonthTextSize);

        // 이전달 버튼 설정.
        int buttonStartX = (int) (getTileWidth() * 0.6f);
        // The previous-month icon starts 0.6 tile from the left; its touch area extends 10 pixels
        // past the icon on every side.
        prevMonthIcon.setBounds(buttonStartX, 0, prevMonthIcon.getIntrinsicWidth() + buttonStartX, prevMonthIcon.getIntrinsicHeight());
        prevButtonBounds = new Rect((int) (buttonStartX) - 10, -10, (int) (buttonStartX + prevMonthIcon.getIntrinsicWidth()) + 10, prevMonthIcon.getIntrinsicHeight() + 10);

        // 다음달 버튼 설정.
        buttonStartX = x - buttonStartX - nextMonthIcon.getIntrinsicWidth();
        // Mirrors the previous-month button from the right edge, so both sit the same distance in
        // from their sides.
        nextMonthIcon.setBounds(buttonStartX, 0, buttonStartX + nextMonthIcon.getIntrinsicWidth(), nextMonthIcon.getIntrinsicHeight());
        nextButtonBounds = new Rect((int) (buttonStartX) - 10, -10, (int) (buttonStartX + nextMonthIcon.getIntrinsicWidth()) + 10, nextMonthIcon.getIntrinsicHeight() + 10);

        textPaint.setTextSize(titleTextSize);
        // text center within a tile
        textOffsetX = (float) (getTileWidth() / 2f);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // Measured with the title text size; for a tile height of 150, ascent -50 and descent 13,
        // the baseline is 50 + 18.5 = 68.5.
        textBaselineY = (float) ((getTileHeight() / 3f) - (fontMetrics.ascent + fontMetrics.descent) / 2f);
        // Keeps the baseline at least 10 pixels down on very short views.
        if (textBaselineY < 10) {
            textBaselineY = 10;
        }

        headerBounds = new Rect();
        headerTouchBounds = new Rect();
        // Sized from a fixed ten-character sample so the header width does not change from month
        // to month.
        textPaint.getTextBounds("2010.11.11", 0, 10, headerBounds);
        int cx = (x - headerBounds.width()) / 2;
        int cy = (int) textBaselineY;
        // The rectangle is centred horizontally, and its top is the title baseline, so it lies
        // under the drawn text.
        headerBounds.set(cx, cy, cx + headerBounds.width(), cy + Math.abs(headerBounds.height()));

        // Moving up by the text height gives the area the title occupies, padded by 20 pixels for
        // touches.
        cy = cy - Math.abs(headerBounds.height());
        headerTouchBounds.set(cx - 20, cy - 20, cx + headerBounds.width() + 20, cy + Math.abs(headerBounds.height()) + 20);
        super.onSizeChanged(w, h, ow, oh);
    }

    public void setActivity(ShowCalendarActivity activity) {
        this.activity = activity;
    }

    public void setSelX(int selX) {
        this.selectedColumn = selX;
    }

    public void setSelY(int selY) {
        this.selectedRow = selY;
    }

    /**
     * set selected day
     */
    public void setSelection(int x, int y) {
        // Column and row are clamped to 0..6 before use.
        setSelX(Math.min(Math.max(x, 0), 6));
        setSelY(Math.min(Math.max(y, 0), 6));
        // Row 0 is the label row, so no day is selected there, although the clamped column and row
        // are kept.
        if (y < 1 || y > 6) return;
        // Day = cells before this one in the day rows, minus the leading previous-month cells:
        // with firstWeekday 4, row 1 and column 3 give 0 + 4 - 3 = 1.
        selectedDay = (getSelY() - 1) * 7 + (getSelX() + 1) - (7 - (8 - firstWeekday));
        // Cells holding previous-month or next-month numbers return here with selectedDay already
        // overwritten.
        if (selectedDay < 1 || selectedDay > daysInMonth) return;
        computeCellRect(getSelX(), getSelY(), selectionBounds);
        invalidate();

        try {
            // Exceptions from the listener, including an unset activity or listener, are logged
            // and do not propagate.
            activity.daySelectionListener.onDaySelected(selectedDay);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void setTileHeight(float tileHeight) {
        this.tileHeight = tileHeight;
    }

    public void setTileWidth(float tileWidth) {
        this.tileWidth = tileWidth;
    }

    /**
     * sets the calendar to today
     */
    public void setToday(Calendar today, Context context) {
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
        // Today starts out as the selected day.
        selectedDay = day;

        todayKey = year + "." + month + "." + day;
        Resources resources = context.getResources();
        dayLabels = resources.getStringArray(R.array.days_label);

        // Loads the month layout and range so the first draw has the data it needs; setActivity
        // must already have been called.
        updateMonthInfo();
        updateMonthRange();
    }

}
