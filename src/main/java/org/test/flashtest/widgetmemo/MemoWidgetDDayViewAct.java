/*
 * Shows a scrollable list of milestone days counted from a widget memo's d-day date, in one of two
 * modes chosen by memo.displayType (2 or 1), under a header with the date, today and the distance
 * in days. onCreate reads the widget id from the intent, loads the memo from MemoDataStore or from
 * per-widget preferences, then builds the views and starts a DayLoadTask. Each task builds one
 * page of rows into its own list, moves the offset and year fields kept on the activity forward,
 * and appends the page to that mode's Vector, which DayAdapter shows by reference. Scrolling to
 * the end loads the next page, and returning OK from the settings screen closes this viewer.
 */
package org.test.flashtest.widgetmemo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import prefs.PrefUtil;

import memodata.MemoData;
import memodata.MemoDataStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

/**
 * Handles its own two buttons and pull-to-refresh; at most one DayLoadTask is held in loadTask at
 * a time.
 */
public class MemoWidgetDDayViewAct extends MyActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView todayTv; // today's date
    private TextView diffTv;
    private TextView dateTv;
    private TextView titleTv;

    private Button modifyButton;
    private Button switchButton;

    /**
     * Row colors; DayAdapter compares an item's color with pinkColor to pick the bold tinted
     * style, so pink must stay reserved for the starting row.
     */
    private int grayColor;
    private int blueColor;
    private int pinkColor;
    private int lightGrayColor;

    /**
     * Used for every shown date, in the header and in the rows.
     */
    private final String datePattern = "yyyy/MM/dd";
    private final int defaultType = 2;
    /**
     * Paging state for displayType 2: ddayOffset is how many days the list already covers, growing
     * by 1000 per page, and ddayYear is the next anniversary number to insert. The pairs below do
     * the same for displayType 1 and for its past rows.
     */
    private int ddayOffset = 0;
    private int ddayYear = 1;
    private int dateCountOffset = 0;
    private int dateCountYear = 1;
    /**
     * Stays 0 until the past rows are built once, then becomes 400, which stops them from being
     * built again.
     */
    private int pastOffset = 0;
    private int pastYear = 1;

    /**
     * loadMemo replaces this object when the store has a saved memo, so fields must be set on memo
     * only after loadMemo.
     */
    private MemoData memo = new MemoData();
    private String dateText = "";
    private String todayText = "";

    /**
     * One list per mode, so switching modes keeps pages already loaded; the adapter holds one of
     * these by reference and tasks append to it.
     */
    private Vector ddayItems;
    private Vector dateCountItems;
    private DayAdapter adapter;
    private DayLoadTask loadTask;

    private int widgetId;
    private int sizeType;

    /**
     * Set once the settings screen is opened; pressing back after that reports a change to the
     * caller.
     */
    private AtomicBoolean editing = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.widget_dday_viewer);
        {
            // The widget id is required, while the size type is optional because both of its
            // branches keep validParam true. A missing intent or id closes the activity before
            // anything is loaded.
            boolean validParam = true;
            Intent it = getIntent();
            if (it != null)
            {
                if (it.hasExtra("INTENT_WIDGET_ID"))
                {
                    widgetId = it.getIntExtra("INTENT_WIDGET_ID", 0);
                    validParam &= true;
                }
                else
                    validParam &= false;
                if (it.hasExtra("INTENT_SIZE_TYPE"))
                {
                    sizeType = it.getIntExtra("INTENT_SIZE_TYPE", 0);
                    validParam &= true;
                }
                else
                    validParam &= true;
            }
            else
                validParam &= false;
            if (!validParam)
            {
                finish();
                return;
            }
        }

        // Order matters: initData creates the Vectors and colors, loadMemo sets memo and dateText,
        // and initViews reads both and starts the first task.
        initData();
        loadMemo();
        initViews();

        // Set after loadMemo because it may swap memo for the stored object; these values come
        // from the intent and are later passed to the settings screen.
        memo.sizeType = sizeType;
        memo.widgetId = widgetId;
    }

    private void initViews()
    {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        listView = (ListView) findViewById(R.id.dayListView);
        titleTv = (TextView) findViewById(R.id.ddayTitleTv);
        dateTv = (TextView) findViewById(R.id.ddayDateTv);
        todayTv = (TextView) findViewById(R.id.ddayTodayTv);
        diffTv = (TextView) findViewById(R.id.diffDayTv);
        modifyButton = (Button) findViewById(R.id.modifyBtn);
        switchButton = (Button) findViewById(R.id.switchViewBtn);

        titleTv.setText(memo.title);
        dateTv.setText(dateText);
        todayTv.setText(todayText);

        refreshLayout.setOnRefreshListener(this);
        // Pages load only after a user drag: a touch scroll sets loadPending and reaching the last
        // row clears it, so onScroll calls made without a drag, such as layout passes while the
        // last row is already on screen, don't chain loads.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                {
                    loadPending = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (loadPending && firstVisibleItem + visibleItemCount == totalItemCount)
                {
                    loadPending = false;
                    // Appends the next page for the current mode; the new task replaces any
                    // running one.
                    if (memo.displayType == 2)
                    {
                        startDdayTask(false);
                    }
                    else if (memo.displayType == 1)
                    {
                        startDateCountTask(false);
                    }
                }
            }
        });

        adapter = new DayAdapter();

        // displayType 2 shows ddayItems under a plain day count, and displayType 1 shows
        // dateCountItems under a signed count. Any other value leaves the adapter with no items
        // and starts no task.
        if (memo.displayType == 2)
        {
            adapter.setItems(ddayItems, false);
            updateDayCountText();

            startDdayTask(false);

            switchButton.setText(getString(R.string.see_ddday));
        }
        else if (memo.displayType == 1)
        {
            adapter.setItems(dateCountItems, false);
            updateDiffText();

            startDateCountTask(false);

            switchButton.setText(getString(R.string.see_date_count));
        }

        listView.setAdapter(adapter);
        modifyButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
    }

    /**
     * Counts whole calendar days by moving both dates to local midnight first, so the time of day
     * is ignored: 23:00 on one day and 01:00 on the next gives 1. The result is negative when
     * earlierDate is after laterDate.
     */
    private int daysBetween(Date earlierDate, Date laterDate)
    {
        Calendar earlierCal = Calendar.getInstance();
        earlierCal.setTimeInMillis(earlierDate.getTime());
        earlierCal.set(Calendar.HOUR_OF_DAY, 0);
        earlierCal.set(Calendar.MINUTE, 0);
        earlierCal.set(Calendar.SECOND, 0);
        earlierCal.set(Calendar.MILLISECOND, 0);
        long earlierMillis = earlierCal.getTimeInMillis();

        Calendar laterCal = Calendar.getInstance();
        laterCal.setTimeInMillis(laterDate.getTime());
        laterCal.set(Calendar.HOUR_OF_DAY, 0);
        laterCal.set(Calendar.MINUTE, 0);
        laterCal.set(Calendar.SECOND, 0);
        laterCal.set(Calendar.MILLISECOND, 0);
        long laterMills = laterCal.getTimeInMillis();

        // rounded so that a daylight saving shift of an hour does not lose a day
        return (int) Math.round((laterMills - earlierMillis) / (double) (1000 * 60 * 60 * 24));
    }

    private void initData()
    {
        // Must be set before the first task runs, because items capture these colors and the
        // adapter compares them with pinkColor.
        grayColor = Color.parseColor("#505050");
        blueColor = Color.parseColor("#2e8cff");
        pinkColor = Color.parseColor("#ff69b4");
        lightGrayColor = Color.parseColor("#8b8989");

        ddayItems = new Vector();
        dateCountItems = new Vector();
        try
        {
            // Formatted once in onCreate, so the header keeps the day the screen was opened.
            todayText = new SimpleDateFormat(datePattern).format(new Date());
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    /**
     * Header for displayType 1. With no d-day date it uses yesterday and stores it in memo, so the
     * count is 1, the plus format is used, and later item lists count from that date. A positive
     * count means the date is past; the minus format gets the absolute value, so a date 3 days
     * ahead gives -3 and prints 3.
     */
    private void updateDiffText()
    {
        if (memo.ddayDate == null)
        {
            memo.ddayDate = new Date(System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            cal.setTime(memo.ddayDate);
            cal.add(Calendar.DATE, -1);
            memo.ddayDate = cal.getTime();
        }
        if (memo.ddayDate != null)
        {
            String text = "";
            Date today = new Date(System.currentTimeMillis());
            int dayCount = daysBetween(memo.ddayDate, today);
            if (dayCount > 0)
            {
                String fmt = getString(R.string.calc_dday_plus_format);
                text = String.format(fmt, Math.abs(dayCount));
                diffTv.setText(text);
            }
            else if (dayCount < 0)
            {
                String fmt = getString(R.string.calc_dday_minus_format);
                text = String.format(fmt, Math.abs(dayCount));
                diffTv.setText(text);
            }
            else
            {
                diffTv.setText(getString(R.string.dday_display_normal));
            }
        }
    }

    /**
     * Header for displayType 2: the signed count from the d-day date to today through
     * calc_day_format. A missing date becomes today and is stored in memo, which gives 0 and lets
     * the item lists build from today.
     */
    private void updateDayCountText()
    {
        if (memo.ddayDate == null)
        {
            memo.ddayDate = new Date(System.currentTimeMillis());
        }
        if (memo.ddayDate != null)
        {
            String format = getString(R.string.calc_day_format);
            String text = "";
            Date today = new Date(System.currentTimeMillis());
            int dayCount = daysBetween(memo.ddayDate, today);
            text = String.format(format, dayCount);
            diffTv.setText(text);
        }
    }

    /**
     * Prefers the memo saved in MemoDataStore; when there is none, it rebuilds the memo from
     * per-widget preference keys, keeping the new MemoData's value for any key that is absent.
     */
    private void loadMemo()
    {
        MemoDataStore store = new MemoDataStore(getApplicationContext());
        MemoData data = store.load(widgetId);
        if (data != null)
        {
            memo = data;
        }
        else
        {
            memo.title = PrefUtil.getString(this, widgetId, "memo_title", memo.title);
            memo.memoText = PrefUtil.getString(this, widgetId, "memo_text", memo.memoText);
            // A stored time of 0 or less means no date, and the field is set to null.
            long time = PrefUtil.getLong(this, widgetId, "memo_date", 0L);
            if (time > 0L)
            {
                try
                {
                    memo.memoDate = new Date(time);
                }
                catch (Exception e)
                {
                    LogUtil.e(e);
                }
            }
            else
                memo.memoDate = null;

            time = PrefUtil.getLong(this, widgetId, "memo_dday_date", 0L);
            if (time > 0L)
            {
                memo.ddayDate = new Date(time);
            }
            else
                memo.ddayDate = null;

            memo.isDeleted = PrefUtil.getBoolean(this, widgetId, "memo_is_deleted", memo.isDeleted);
            memo.widgetType = PrefUtil.getInt(this, widgetId, "memo_widget_type", memo.widgetType);
            memo.displayType = PrefUtil.getInt(this, widgetId, "memo_display_type", memo.displayType);
        }
        // dateText stays empty when there is no d-day date; if formatting fails the date is
        // dropped, so later steps treat it as missing.
        if (memo.ddayDate != null)
        {
            try
            {
                dateText = new SimpleDateFormat(datePattern).format(memo.ddayDate);
            }
            catch (Exception e)
            {
                LogUtil.e(e);
                memo.ddayDate = null;
            }
        }
    }

    /**
     * Marks the previous task so it builds no page if it has not started yet; a page it already
     * built is still appended. The target Vector decides which mode's list gets the page.
     */
    private void startDateCountTask(boolean silent)
    {
        if (loadTask != null)
            loadTask.cancelled = true;
        loadTask = new DayLoadTask(silent, dateCountItems);
        loadTask.startTask(new Void[]{null});
    }

    private void startDdayTask(boolean silent)
    {
        if (loadTask != null)
            loadTask.cancelled = true;
        loadTask = new DayLoadTask(silent, ddayItems);
        loadTask.startTask(new Void[]{null});
    }

    /**
     * Returns RESULT_OK with a boolean "result" extra telling the caller whether the memo may have
     * changed.
     */
    public void finishWithResult(boolean changed)
    {
        Intent intent = new Intent();
        intent.putExtra("result", changed);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 2)
            {
                try
                {
                    finish();
                }
                catch (Exception e)
                {
                    LogUtil.e(e);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Once the settings screen has been opened, leaving reports a change to the caller.
        if (editing.get())
        {
            finishWithResult(true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (modifyButton == v)
        {
            editing.set(true);
            // Passes the ids taken from the intent; the answer comes back to onActivityResult with
            // request code 2.
            Intent it = new Intent(this, MemoWidgetSettingFragAct.class);
            it.putExtra("INTENT_WIDGET_ID", memo.widgetId);
            it.putExtra("INTENT_SIZE_TYPE", memo.sizeType);
            it.putExtra("INTENT_WIDGET_TYPE", memo.widgetType);
            startActivityForResult(it, 2);
        }
        else if (switchButton == v)
        {
            // Toggles between the two modes; any other displayType is left as it is and the rest
            // of this branch then does nothing. The new mode is held only in memo here.
            if (memo.displayType == 2)
            {
                memo.displayType = 1;
            }
            else if (memo.displayType == 1)
            {
                memo.displayType = 2;
            }

            if (memo.displayType == 2)
            {
                // Each mode loads its first page only while its list is empty, so switching back
                // keeps pages already loaded. The header code matches updateDayCountText but has
                // no default for a missing date.
                adapter.setItems(ddayItems, true);

                if (ddayItems.size() == 0)
                    startDdayTask(false);

                if (memo.ddayDate != null)
                {
                    String format = getString(R.string.calc_day_format);
                    String text = "";
                    Date today = new Date(System.currentTimeMillis());
                    int dayCount = daysBetween(memo.ddayDate, today);
                    text = String.format(format, dayCount);
                    diffTv.setText(text);
                }

                switchButton.setText(getString(R.string.see_ddday));
            }
            else if (memo.displayType == 1)
            {
                // Same as above for displayType 1, with the header logic of updateDiffText.
                adapter.setItems(dateCountItems, true);

                if (dateCountItems.size() == 0)
                    startDateCountTask(false);

                if (memo.ddayDate != null)
                {
                    String text = "";
                    Date today = new Date(System.currentTimeMillis());
                    int dayCount = daysBetween(memo.ddayDate, today);
                    if (dayCount > 0)
                    {
                        String fmt = getString(R.string.calc_dday_plus_format);
                        text = String.format(fmt, Math.abs(dayCount));
                        diffTv.setText(text);
                    }
                    else if (dayCount < 0)
                    {
                        String fmt = getString(R.string.calc_dday_minus_format);
                        text = String.format(fmt, Math.abs(dayCount));
                        diffTv.setText(text);
                    }
                    else
                    {
                        diffTv.setText(getString(R.string.dday_display_normal));
                    }
                }

                switchButton.setText(getString(R.string.see_date_count));
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Stops the running task so it doesn't append to the lists after the screen is destroyed.
        super.onDestroy();

        if (loadTask != null)
            loadTask.stopTask();
    }

    @Override
    public void onRefresh()
    {
        // A silent task builds nothing, so a refresh replaces any running task, appends an empty
        // page and turns the indicator off when that page arrives.
        refreshLayout.setRefreshing(true);
        if (memo.displayType == 2)
        {
            startDdayTask(true);
        }
        else if (memo.displayType == 1)
        {
            startDateCountTask(true);
        }
    }

    /**
     * Builds one page of DayItem rows for the mode of its target list into its own results list, then
     * appends it to target. Paging state lives on the activity, so each task goes on from where
     * the previous one stopped.
     */
    class DayLoadTask extends CommonTask<Void, Void, Void>
    {
        /**
         * Set by stopTask or when a new task replaces this one, and checked once, at the start of
         * doInBackground.
         */
        boolean cancelled = false;
        boolean silent = false;
        Vector target;
        ArrayList results = new ArrayList();

        public DayLoadTask(boolean silent, Vector target)
        {
            this.silent = silent;
            this.target = target;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Non-silent tasks build the page and then wait 100 ms; silent ones return at once
            // with no rows.
            if (!cancelled)
            {
                if (!silent)
                {
                    buildItems();
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        LogUtil.e(e);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Adds the whole page in one step and notifies once; the adapter shows this same
            // Vector, so the new rows follow the existing ones. Each page is sorted and pages move
            // forward in time, so the list stays in time order.
            if (adapter != null)
            {
                target.addAll(results);
                adapter.notifyDataSetChanged();

                if(refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        }

        public void stopTask()
        {
            // A second call does nothing.
            if (!cancelled)
            {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * Adds no rows when there is no d-day date. A page has ten steps of 100 days, plus a blue
         * anniversary row whenever a step reaches the next yearly date, and is then sorted by
         * time.
         */
        private void buildItems()
        {
            if (memo.ddayDate == null)
                return;

            // displayType 1 counts from the d-day date itself: step k of a page is dated ddayDate
            // + dateCountOffset + 100k days and is captioned with that day number. The four past
            // rows and the pink starting row are added on the first page only.
            if (target == dateCountItems)
            {
                String format = getString(R.string.calc_day_format);

                SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
                // pastOffset is 0 only before the first build, so the past rows appear once, on
                // the first page.
                if (pastOffset == 0)
                    buildPastItems();

                Calendar today = Calendar.getInstance();
                today.setTime(memo.ddayDate);
                today.add(Calendar.DATE, dateCountOffset);
                if (dateCountOffset == 0)
                {
                    String caption = getString(R.string.dday_display_normal);
                    String date = formatter.format(memo.ddayDate);
                    long millis = memo.ddayDate.getTime();
                    DayItem item = new DayItem(caption, date, millis, false, pinkColor);
                    results.add(item);
                }

                // yearsCal holds the next anniversary not yet listed, carried between pages
                // through dateCountYear.
                int displayYear = dateCountYear;
                Calendar yearsCal = Calendar.getInstance();
                yearsCal.setTime(memo.ddayDate);
                yearsCal.add(Calendar.YEAR, displayYear);

                int i = 0;
                final int OFFSET = 100;
                for (; i < 10; i++)
                {
                    today.add(Calendar.DATE, OFFSET);

                    String caption = String.format(format, (i + 1) * OFFSET + dateCountOffset);
                    String date = formatter.format(today.getTime());
                    long millis = today.getTimeInMillis();
                    DayItem item = new DayItem(caption, date, millis, false, grayColor);
                    results.add(item);

                    // Example with dateCountYear 1: steps 100, 200 and 300 fall before the first
                    // anniversary, and step 400 passes it, so the anniversary row is added and
                    // yearsCal moves on one year. A step is shorter than a year, so at most one
                    // anniversary fits in a step.
                    if (millis >= yearsCal.getTimeInMillis())
                    {
                        // Years 1 to 3 have their own formats; year 4 and later share one.
                        if (displayYear == 1)
                        {
                            String msg = getString(R.string.calc_first_year_anniversary_format);
                            caption = String.format(msg, displayYear);
                            displayYear++;
                        }
                        else if (displayYear == 2)
                        {
                            String msg = getString(R.string.calc_second_year_anniversary_format);
                            caption = String.format(msg, displayYear);
                            displayYear++;
                        }
                        else if (displayYear == 3)
                        {
                            String msg = getString(R.string.calc_third_year_anniversary_format);
                            caption = String.format(msg, displayYear);
                            displayYear++;
                        }
                        else
                        {
                            String msg = getString(R.string.calc_four_year_anniversary_format);
                            caption = String.format(msg, displayYear);
                            displayYear++;
                        }
                        date = formatter.format(yearsCal.getTime());
                        millis = yearsCal.getTimeInMillis();
                        item = new DayItem(caption, date, millis, true, blueColor);
                        results.add(item);
                        yearsCal.add(Calendar.YEAR, 1);
                    }
                }

                // Saves where this page stopped: after the first page the offset is 1000, and the
                // next page starts at step 1100.
                dateCountYear = displayYear;
                dateCountOffset += i * OFFSET;

                // Sorting by millis puts each anniversary row before the step row that passed it.
                Collections.sort(results);
            }
            else if (target == ddayItems)
            {
                String format = getString(R.string.calc_day_format);

                SimpleDateFormat formatter = new SimpleDateFormat(datePattern);

                // displayType 2 counts the d-day date as day 1, so each step is one day earlier
                // than in displayType 1: the row captioned 100 is dated ddayDate + 99 days.
                Calendar today = Calendar.getInstance();
                today.setTime(memo.ddayDate);
                today.add(Calendar.DATE, -1);
                today.add(Calendar.DATE, ddayOffset);
                // The pink starting row appears on the first page only.
                if (ddayOffset == 0)
                {
                    String caption = getString(R.string.anniversary);
                    String date = formatter.format(memo.ddayDate);
                    long millis = memo.ddayDate.getTime();
                    DayItem item = new DayItem(caption, date, millis, false, pinkColor);
                    results.add(item);
                }

                int displayYear = ddayYear;
                Calendar yearsCal = Calendar.getInstance();
                yearsCal.setTime(memo.ddayDate);
                yearsCal.add(Calendar.YEAR, displayYear);

                int i = 0;
                final int OFFSET = 100;
                for (; i < 10; i++)
                {
                    today.add(Calendar.DATE, OFFSET);

                    String caption = String.format(format, (i + 1) * OFFSET + ddayOffset);
                    String date = formatter.format(today.getTime());
                    long millis = today.getTimeInMillis();
                    DayItem item = new DayItem(caption, date, millis, false, grayColor);
                    results.add(item);

                    if (millis >= yearsCal.getTimeInMillis())
                    {
                        // Only the first anniversary has its own format; all later years share the
                        // second.
                        if (displayYear == 1)
                        {
                            String msg = getString(R.string.calc_first_year_anniversary_format);
                            caption = String.format(msg, displayYear);
                            displayYear++;
                        }
                        else
                        {
                            String msg = getString(R.string.calc_second_year_anniversary_format);
                            caption = String.format(msg, displayYear);
                            displayYear++;
                        }
                        date = formatter.format(yearsCal.getTime());
                        millis = yearsCal.getTimeInMillis();
                        item = new DayItem(caption, date, millis, true, blueColor);
                        results.add(item);
                        yearsCal.add(Calendar.YEAR, 1);
                    }
                }

                ddayYear = displayYear;
                ddayOffset += i * OFFSET;

                Collections.sort(results);
            }
        }

        /**
         * Adds the four rows before the d-day date, 400, 300, 200 and 100 days back in that order,
         * with a blue row for each whole year back that a step passes. Runs only for displayType
         * 1.
         */
        private void buildPastItems()
        {
            if (memo.ddayDate == null)
                return;

            if (target != dateCountItems)
                return;

            String format = getString(R.string.calc_beofore_day_format);

            SimpleDateFormat formatter = new SimpleDateFormat(datePattern);

            Calendar today = Calendar.getInstance();
            today.setTime(memo.ddayDate);
            today.add(Calendar.DATE, -pastOffset);

            int displayYear = pastYear;
            Calendar yearsCal = Calendar.getInstance();
            yearsCal.setTime(memo.ddayDate);
            yearsCal.add(Calendar.YEAR, -displayYear);

            final int OFFSET = 100;
            // Each step is measured from the d-day date itself: i = 4 gives ddayDate - 400 days,
            // captioned 400 + pastOffset.
            for (int i = 4; i > 0; i--)
            {
                today.setTime(memo.ddayDate);
                today.add(Calendar.DATE, i * -OFFSET);

                String caption = String.format(format, i * OFFSET + pastOffset);
                String date = formatter.format(today.getTime());
                long millis = today.getTimeInMillis();
                DayItem item = new DayItem(caption, date, millis, false, lightGrayColor);
                results.add(item);

                // Example with pastYear 1: ddayDate - 400 days is before ddayDate - 1 year, so the
                // one-year-ago row is added on the first step and yearsCal moves back one more
                // year; the later steps don't reach two years back.
                if (millis < yearsCal.getTimeInMillis())
                {
                    if (displayYear == 1)
                    {
                        String msg = getString(R.string.calc_one_years_ago);
                        caption = String.format(msg, displayYear);
                        displayYear++;
                    }
                    else
                    {
                        String msg = getString(R.string.calc_two_years_ago);
                        caption = String.format(msg, displayYear);
                        displayYear++;
                    }
                    date = formatter.format(yearsCal.getTime());
                    millis = yearsCal.getTimeInMillis();
                    item = new DayItem(caption, date, millis, true, blueColor);
                    results.add(item);
                    yearsCal.add(Calendar.YEAR, -1);
                }
            }

            // pastOffset becomes 400 here, which stops buildItems from calling this again.
            pastYear = displayYear;
            pastOffset += 4 * OFFSET;
        }
    }

    /**
     * Shows whichever mode Vector was last passed to setItems and keeps the reference, so rows
     * appended by a task appear after notifyDataSetChanged.
     */
    class DayAdapter extends BaseAdapter
    {
        LayoutInflater inflater;
        Drawable defaultBackground;
        Vector items;

        public DayAdapter()
        {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * initViews passes notify false before the adapter is attached to the list; switching
         * modes passes true.
         */
        public void setItems(Vector data, boolean notify)
        {
            items = data;
            if (notify)
                notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int index)
        {
            // Returns null for an out-of-range index or before any items are set; getView then
            // leaves that row's contents unchanged.
            return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
        }

        @Override
        public long getItemId(int index)
        {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder = null;
            // Rows are recycled: a new row stores a ViewHolder in its tag and a reused row reads
            // it back. The first inflated row's background is kept so styled rows can be restored
            // later.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.widget_dday_viewer_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.captionView = (TextView) convertView.findViewById(R.id.captionTv);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.dateTv);
                convertView.setTag(viewHolder);

                if (defaultBackground == null)
                    defaultBackground = convertView.getBackground();
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DayItem item = (DayItem) getItem(index);
            if (item != null)
            {
                viewHolder.captionView.setText(item.caption);
                viewHolder.dateView.setText(item.date);
                viewHolder.captionView.setTextColor(item.color);
                // The pink starting row is bold on a fixed tint; every other row must reset its
                // typeface and background, or a recycled row would keep the pink style.
                if (item.color == pinkColor)
                {
                    viewHolder.captionView.setTypeface(null, Typeface.BOLD);
                    convertView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#eeeee0")));
                }
                else
                {
                    viewHolder.captionView.setTypeface(null, Typeface.NORMAL);
                    convertView.setBackgroundDrawable(defaultBackground);
                }
            }

            return convertView;
        }
    }

    class ViewHolder
    {
        TextView captionView;
        TextView dateView;
    }

    /**
     * One list row: caption, formatted date, time in millis for ordering, and the caption color,
     * which also picks the row style.
     */
    class DayItem implements Comparable
    {
        String caption;
        String date;
        long millis;
        boolean highlighted;
        int color;

        public DayItem(String cap, String dt, long millis, boolean hl, int color)
        {
            this.caption = cap;
            this.date = dt;
            this.millis = millis;
            this.highlighted = hl;
            this.color = color;
        }

        /**
         * Compares the values directly instead of subtracting them, so a large millis difference
         * can't overflow an int.
         */
        public int compareMillis(DayItem o)
        {
            if (this.millis < o.millis)
                return -1;
            else if (this.millis > o.millis)
                return 1;
            else
                return 0;
        }

        @Override
        public int compareTo(Object o)
        {
            // Every object compared must be a DayItem; anything else throws ClassCastException.
            return compareMillis((DayItem) o);
        }
    }

    /**
     * Read by the scroll listener in initViews; it starts false, so no page loads before the first
     * user drag.
     */
    private boolean loadPending = false;
}
