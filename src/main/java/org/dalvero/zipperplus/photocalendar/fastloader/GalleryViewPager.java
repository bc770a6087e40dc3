/*
 * A ViewPager that survives an IllegalArgumentException thrown while intercepting touches, and
 * reports a selection of page 0 even when page 0 is already current. It keeps the listener given
 * to setOnPageChangeListener so that setCurrentItem can call it directly.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.LogUtil;

public class GalleryViewPager extends ViewPager {

    /**
     * Set only through setOnPageChangeListener, so listeners registered any other way are not
     * called by setCurrentItem.
     */
    protected ViewPager.OnPageChangeListener pageListener;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // On IllegalArgumentException the error is logged and false is returned, so the pager does
        // not take the gesture.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            LogUtil.error(ex);
            return false;
        }
    }

    public void setContainer(gallery.PageContainer container) {
        new WeakReference<>(container);
    }

    @Override
    public void setCurrentItem(int item) {
        final int index = super.getCurrentItem();

        // Only page 0 is covered: moving from page 2 to page 2 still gets no extra callback here.
        final boolean selectSameItem = index == 0 && item == 0;

        super.setCurrentItem(item);

        // ViewPager does not report a selection of the page that is already current
        if (selectSameItem) {
            if (pageListener != null) {
                pageListener.onPageSelected(0);
            }
        }
    }

    @Override
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);
        pageListener = listener;
    }
}
