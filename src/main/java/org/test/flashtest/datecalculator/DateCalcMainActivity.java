/*
 * Sets up the date calculator screen: a two-page ViewPager whose tab strip is a SlidingTabLayout,
 * and one EventStore made in onCreate on the application context. getEventStore hands out that one
 * store and returns null until onCreate has run.
 */
package org.test.flashtest.datecalculator;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import app.datecalc.DateCalcFragment;
import app.datecalc.DateCalcFragment2;
import dateutil.EventStore;

/**
 * The date calculator: page 0 counts the days between two dates (DateCalcFragment), page 1 moves a
 * date by a number of days (DateCalcFragment2). Both save named events into the one EventStore.
 */
public class DateCalcMainActivity extends MyAppCompatActivity {
    /** How the chosen dates are shown. */
    public static final DateFormat inputDateFormat = new SimpleDateFormat("yyyy/MM/dd (EEE)");
    /** How a result date is shown. */
    public static final DateFormat resultDateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private EventStore eventStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.datecalc_main);
        eventStore = new EventStore(getApplicationContext());

        ViewPager pager = findViewById(R.id.viewpager);
        // With this behaviour only the visible page's fragment is resumed; the other page's
        // fragment is held at started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // The page count comes from this array's length; it is built when the adapter is made,
            // inside onCreate, so the string resources are already available.
            private final String[] titles = {getString(R.string.datecalc_tab_days), getString(R.string.datecalc_tab_number)};

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(int position) {
                // The count is 2, so only positions 0 and 1 occur; every position other than 0
                // gives the second fragment.
                return position == 0 ? new DateCalcFragment() : new DateCalcFragment2();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        SlidingTabLayout tabs = findViewById(R.id.tabs);
        // Must come before setViewPager, because the tabs read the flag while they are being
        // built.
        tabs.setDistributeEvenly(true);
        tabs.setViewPager(pager);
    }

    public EventStore getEventStore() {
        return eventStore;
    }
}
