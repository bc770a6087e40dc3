package org.test.flashtest.browser.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import org.test.flashtest.util.LogUtil;

/**
 * ViewPager whose swiping can be switched off; while off it neither intercepts nor consumes
 * touches.
 */
public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        return false;
    }

    /**
     * Takes effect with the next touch event.
     */
    public void setPagingEnabled(boolean enableStatus) {
        pagingEnabled = enableStatus;
    }
}
