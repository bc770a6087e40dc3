/*
 * ViewPager that keeps its own reference to the page-change listener so it can report
 * onPageSelected itself after a programmatic page change that leaves the page as it was, which
 * ViewPager does not report. It also absorbs
 * IllegalArgumentException during touch interception. The listener must be registered through
 * setOnPageChangeListener before either setCurrentItem overload runs, because both call it without
 * a null check. The container is held only through a WeakReference, so the pager does not keep it
 * alive.
 */
package org.test.flashtest.viewer.imgfastloader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.LogUtil;

import gallery.PageContainer;

public class GalleryViewPager extends ViewPager {
	protected OnPageChangeListener pageChangeListener;

	private WeakReference container;

	public GalleryViewPager(Context context) {
		super(context);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnPageChangeListener getPageChangeListener() {
		return pageChangeListener;
	}

	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// If the superclass throws while intercepting, the error is logged and false is
			// returned, so the event goes on to the child views.
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			LogUtil.e(e);
			return false;
		}
	}

	public void setContainer(PageContainer container) {
		this.container = new WeakReference(container);
	}

	@Override public void setCurrentItem(int item) {
		int previousItem = super.getCurrentItem();
		boolean moveToFirst = (previousItem == 0) && (item == 0);
		super.setCurrentItem(item);
	    // OnPageChangeListener.onPageSelected 가 호출되지 않으므로 수동으로 호출해준다.
		if (moveToFirst) {
			pageChangeListener.onPageSelected(0);
		} else if (super.getCurrentItem() == previousItem) {
			pageChangeListener.onPageSelected(item);
		}
	}

	@Override public void setOnPageChangeListener(OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
		// Kept here as well as in the superclass so that the setCurrentItem overrides can call it
		// directly.
		this.pageChangeListener = listener;
	}

	@Override public void setCurrentItem(int item, boolean smoothScroll) {
		int previousItem = super.getCurrentItem();
		boolean moveToFirst = (previousItem == 0) && (item == 0);
		super.setCurrentItem(item, smoothScroll);
	    // OnPageChangeListener.onPageSelected 가 호출되지 않으므로 수동으로 호출해준다.
		if (moveToFirst) {
			pageChangeListener.onPageSelected(0);
		} else if (super.getCurrentItem() == previousItem) {
			pageChangeListener.onPageSelected(item);
		}
	}

}
