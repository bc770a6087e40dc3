/*
 * Builds one TextView tab per page of a ViewPager's adapter into a LinearLayout strip inside the
 * horizontal scroll view, and keeps the highlighted tab in step with the pager. setViewPager
 * registers a page listener on the pager that calls selectTab for each selected page and then
 * passes every callback on to the optional listener. Tapping a tab calls setCurrentItem on the
 * pager. distributeEvenly is read only while the tabs are built, so it has to be set before
 * setViewPager.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tab titles over a ViewPager: one tab per page with the adapter's page title, the
 * current page's tab shown bold and underlined. Tapping a tab turns the pager to it.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout strip;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    /**
     * Read each time a callback arrives, so it may be set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener pageListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to at least the view's width, so the weighted tabs can
        // split the full width between them.
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Makes the tabs share the strip's width equally. Call before setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Told of the pager's page changes after the strip has followed them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Rebuilding always drops the old tabs first; with a null pager the strip stays empty and
        // no listener is added.
        strip.removeAllViews();
        viewPager = pager;
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageListener != null) {
                    pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageListener != null) {
                    pageListener.onPageScrollStateChanged(state);
                }
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        // 12dp converted to pixels for the padding on every side, e.g. 24px at a display density
        // of 2.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // A null adapter builds no tabs; the selectTab call at the end then changes nothing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // The click listener captures this final copy of the index, and reads the viewPager
            // field only when the tab is tapped.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            if (distributeEvenly) {
                // Width 0 with weight 1 gives every tab an equal share, e.g. 3 tabs on a 900px
                // strip get 300px each.
                strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            } else {
                strip.addView(tab);
            }
        }
        // Highlights the starting page, because the listener only hears of later page changes.
        selectTab(pager.getCurrentItem());
    }

    private void selectTab(int position) {
        // The cast holds because setViewPager is the only place that adds children, and it adds
        // only TextViews; a position past the last tab leaves no tab highlighted.
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
            // Only the underline bit is set or cleared, so the tab's other paint flags are kept.
            tab.setPaintFlags(i == position ? tab.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG
                    : tab.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
