/*
 * A ViewPager whose swiping can be switched off, and which can be filled with exactly one given
 * view. When paging is disabled, both touch handlers return false without asking the superclass,
 * so drags never start. Exceptions from the superclass's touch handling are logged and treated as
 * not handled.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.test.flashtest.util.LogUtil;

public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paging is on until setPagingEnabled(false) is called.
        pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                return super.onInterceptTouchEvent(event);
            } catch (Exception ex) {
                LogUtil.error(ex);
                return false;
            }
        }
        // Skipping the superclass here means the pager never intercepts a drag from its children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception ex) {
                LogUtil.error(ex);
                return false;
            }
        }
        // Touches are not consumed at all while paging is off.
        return false;
    }

    public void setPagingEnabled(boolean enableStatus) {
        pagingEnabled = enableStatus;
    }

    /**
     * Shows one page, the given view (an embedded activity's window, for a host screen).
     */
    public void setSinglePage(final View page) {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A fixed count of one means position is always 0.
                return 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // addView throws if the view already has a parent, so the page is added only when
                // it is detached.
                if (page.getParent() == null) {
                    container.addView(page);
                }
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Detaches the page so a later instantiateItem can add it again.
                container.removeView((View) object);
            }
        });
    }
}
