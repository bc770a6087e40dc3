/*
 * Horizontal strip around the thumbnail LinearLayout that lets a thumbnail be dragged to reorder
 * it, or dragged upward to remove it, and draws arrows when content lies beyond either edge. On
 * touch down, onInterceptTouchEvent records the down point and the index under it. onTouchEvent
 * then schedules LongPressTask for one second and adds a floating copy of the thumbnail to the
 * window manager. Moves follow the finger and highlight the slot underneath; release either
 * removes the item or reorders it. thumbContainer, screenY and statusBarHeight are only filled
 * during onDraw, and after each change the thumbnails are renumbered 1..n through their ImageItem
 * tags.
 */
package org.dranoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.BitmapUtil;

public class MyHorizontalScrollView extends HorizontalScrollView implements
		View.OnLongClickListener {
	MainDranoToActivity activity;
	/**
	 * While false, ACTION_MOVE returns false without calling super, so the strip stops scrolling.
	 * It is reset to true on up and cancel, and a drop only reorders while it is false.
	 */
	boolean scrollEnabled;

	private LinearLayout thumbContainer;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragParams;
	private ImageView dragImage;
	private int statusBarHeight;
	private float dragOffset;
	private int screenY;
	protected final int scrollSpeed = 4;
	
	private Bitmap leftArrow = null;
	private Bitmap rightArrow = null;
	private int lastWidth = 0;
	private int lastHeight = 0;
	/**
	 * Index under the last touch down, or -1; startDrag and endDrag read it.
	 */
	int selectedIndex = -1;
	private int highlightedIndex = -1;
	private Point downPoint = new Point(0, 0);
	private Point screenPoint = new Point(0, 0);
	private Rect hitRect = new Rect();
	private int [] location = new int[2];
	
	private DragCallback pressCallback = new DragCallbackImpl(this); 

	public MyHorizontalScrollView(Context context) {
		super(context);
		init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Runs only outside edit mode, because the context is cast to MainDranoToActivity. 60dp
	 * becomes pixels rounded with +0.5; for example, at density 1.5, 90 + 0.5 = 90.5, times 10 is
	 * 905, and integer division by 10 gives 90. The second rounding leaves 90 unchanged.
	 */
	private void init(Context context) {
		if (!isInEditMode()) {
			// Outside edit mode the context must be a MainDranoToActivity.
			activity = (MainDranoToActivity) context;
			int d_size = 60;
			d_size = (int) ((TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, d_size, getResources()
							.getDisplayMetrics()) + 0.5f) * 10) / 10;
			
			// Offset used to place the floating image away from the finger; 30dp is 45 px at
			// density 1.5.
			dragOffset = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 30.0F, getResources().getDisplayMetrics());
			d_size = (int) ((d_size + 0.5f) * 10) / 10;

			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			
			activity.getWindow().getDecorView().getHeight();
			
			// Square floating window of d_size pixels. Gravity TOP|LEFT makes x and y absolute
			// positions from the top-left corner.
			dragParams = new WindowManager.LayoutParams();
			dragParams.gravity = Gravity.TOP | Gravity.LEFT;
			dragParams.height = d_size;
			dragParams.width = d_size;
			dragParams.format = PixelFormat.TRANSLUCENT;
			scrollEnabled = true;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selectedIndex = -1;
			highlightedIndex = -1;
			downPoint.set(x, y);
			// startDrag reads this index on the same down event in onTouchEvent.
			selectedIndex = indexAt(x, y);
			Log.d("gifdev", "x=" + x + ", y=" + y);
			Log.d("gifdev", "mSelectItemIndex=" + selectedIndex);
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	Runnable longPressTask = new LongPressTask(this);

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The long-press timer starts before the floating image is created, and both happen on
			// every down.
			scheduleLongPress();
			startDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			moveDrag(x, y);
			Log.d("gifdev", "x=" + x + ", y=" + y);
			// Returning false here keeps super from scrolling while a long press has disabled
			// scrolling.
			if (!scrollEnabled) {
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			endDrag(x, y);
			// Cancels the pending long press when the finger lifts within one second.
			removeCallbacks(longPressTask);
			scrollEnabled = true;
			activity.hideLock();
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			removeCallbacks(longPressTask);
			scrollEnabled = true;
			activity.hideLock();
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void scheduleLongPress() {
		// Removes any earlier post first so at most one long-press task is pending.
		removeCallbacks(longPressTask);
		postDelayed(longPressTask, 1000);
	}

	/**
	 * Takes the thumbnail at selectedIndex inside the first child layout and floats a copy of its
	 * bitmap. x is the thumbnail's screen x minus dragOffset. y is screenY minus 2×dragOffset
	 * minus statusBarHeight; for example, 800 − 90 − 0 = 710 with an offset of 45.
	 */
	private void startDrag() {
		if (selectedIndex != -1) {
			try {
				if(getChildCount() > 0) {
					View v = getChildAt(0);
					
					ImageItem item = null;
					LinearLayout vg = null;
					View c = null;
					if(v instanceof LinearLayout) {
						vg = (LinearLayout) v;
						c = vg.getChildAt(selectedIndex);
						if(c != null ) {
							item = (ImageItem) c.getTag();
						}
					}
					if(c != null && item != null) {
						ImageView d = new ImageView(activity);
						d.setImageBitmap(item.thumbnail);
						c.getLocationOnScreen(location);
						dragParams.x = (int)(location[0] - dragOffset);
						dragParams.y = (int)(screenY - dragOffset * 2 - statusBarHeight);
						windowManager.addView(d, dragParams);
						dragImage = d;
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * x and y are relative to this view. With an offset of 45, a touch at x 200 puts the image at
	 * 110. The image turns red once the finger is more than 50 px above the down point, the same
	 * limit endDrag uses for removal.
	 */
	private void moveDrag(int x, int y) {
		if (dragImage != null) {
			dragParams.x = (int)(x - dragOffset * 2);
			dragParams.y = (int)(y - dragOffset * 4) + screenY;
			windowManager.updateViewLayout(dragImage, dragParams);
			// 처음 터치한 다운좌표와 UP좌표의 Y축 비교하여.. 셀을 드래깅하고 화면밖에서 놓으면
			if (downPoint.y - y > 50) {
				dragImage.setBackgroundColor(Color.RED);
			} else {
				dragImage.setBackgroundColor(Color.BLACK);
			}
			// The drop slot is only highlighted while the finger is no more than 20 px above the
			// view's top edge.
			if (y > -20) {
				highlightItem(indexAt(x, y));
			}
		}
	}

	/**
	 * Does nothing without a floating image. Otherwise it clears the highlight, then either
	 * removes the item or moves it to the slot under the finger; both paths drop the image and
	 * reset selectedIndex.
	 */
	private void endDrag(int x, int y) {
		if (dragImage != null) {
			// 드래깅 표시 하이라이트를 지운다.
			highlightItem(-1);
			
			// 처음 터치한 다운좌표와 UP좌표의 Y축 비교하여.. 셀을 드래깅하고 화면밖에서 놓으면
			if (downPoint.y - y > 50) {
				// 아이템 삭제
				removeItem(selectedIndex);
				stopDrag();
				selectedIndex = -1;
			} else {
				int toIndex = indexAt(x, y);
				// 위치 이동
				if (toIndex > -1 && selectedIndex > -1 && !scrollEnabled) {
					moveItem(selectedIndex, toIndex);
				}
				stopDrag();
				selectedIndex = -1;
			}
		}
	}
	
	/**
	 * Indexes past the last child are ignored. The removed view loses its long-click listener, and
	 * the rest are renumbered from 1.
	 */
	private void removeItem(int itemIndex) {
		if(itemIndex < thumbContainer.getChildCount()) {
			View child = thumbContainer.getChildAt(itemIndex);
			thumbContainer.removeView(child);
			child.setOnLongClickListener(null);
			// 번호수정
			for (int k = 0; k < thumbContainer.getChildCount(); k++) {
				View c = thumbContainer.getChildAt(k);
				if (c instanceof ViewGroup) {
					ViewGroup view = (ViewGroup) c;
					ImageItem item = (ImageItem) view.getTag();
					item.number = k + 1;
					TextView tvNum = (TextView) view
							.findViewById(R.id.numberId);
					tvNum.setText(String.valueOf(item.number));
				}
			}
			thumbContainer.invalidate();
		}
	}
	
	/**
	 * toIndex counts positions after removal. Moving A from 0 to 2 in A,B,C,D first gives B,C,D,
	 * then B,C,A,D, and the numbers become 1..4 in that order.
	 */
	private void moveItem(int fromIndex, int toIndex) {
		if(fromIndex != toIndex) {
			View child = thumbContainer.getChildAt(fromIndex);
			thumbContainer.removeView(child);
			thumbContainer.addView(child, toIndex);
			// 번호수정
			for (int k = 0; k < thumbContainer.getChildCount(); k++) {
				View c = thumbContainer.getChildAt(k);
				if (c instanceof ViewGroup) {
					ViewGroup view = (ViewGroup) c;
					ImageItem item = (ImageItem) view.getTag();
					item.number = k + 1;
					TextView tvNum = (TextView) view
							.findViewById(R.id.numberId);
					tvNum.setText(String.valueOf(item.number));
				}
			}
			thumbContainer.invalidate();
		}
	}

	/**
	 * Restores the normal border on the previously highlighted child, then highlights index.
	 * Passing -1 only clears, because getChildAt returns null for it.
	 */
	private void highlightItem(int index) {
		if (highlightedIndex != -1) {
			if(thumbContainer.getChildCount() > highlightedIndex) {
				View c = thumbContainer.getChildAt(highlightedIndex);
				if (c != null) {
					c.setBackgroundDrawable(activity.normalBorder);
					c.invalidate();
				}
			}
		}
		if(thumbContainer.getChildCount() > index) {
			View c = thumbContainer.getChildAt(index);
			if (c != null) {
				c.setBackgroundDrawable(activity.highlightBorder);
				c.invalidate();
			}
		}
		highlightedIndex = index;
	}

	/**
	 * Shifts each child's hit rect by the scroll offset and returns the child before the first one
	 * whose left edge lies right of x. The last child also counts up to 20 px past its right edge.
	 * With lefts 0, 100, 200 and width 90, x 150 gives 1, x 250 gives 2, and x 320 gives -1. y is
	 * not used.
	 */
	private int indexAt(int x, int y) {
		int scrollX = computeHorizontalScrollOffset();
		final Rect rect = this.hitRect;
		int i = 0;
		for (i = 0; i < thumbContainer.getChildCount(); i++) {
			View c = thumbContainer.getChildAt(i);
			if (c instanceof ViewGroup) {
				ViewGroup view = (ViewGroup) c;
				ImageItem item = (ImageItem) view.getTag();
				if (item != null) {
					c.getHitRect(rect);
					rect.left -= scrollX;
					rect.right -= scrollX;
					if(rect.left > x) {
						return i - 1;
					} else {
						if(i == thumbContainer.getChildCount() - 1) {
							if(rect.right + 20 > x) {
								return i;
							}
						}
					}
				}
			}
		}
		return -1;
	}

	private void stopDrag() {
		if (dragImage != null) {
			windowManager.removeView(dragImage);
			dragImage = null;
		}
	}
	
	/**
	 * While statusBarHeight is still 0, each draw re-reads screenY and the container, taking the
	 * height as the content top minus the visible frame top. Arrow bitmaps are rescaled to the
	 * view height only when the size changes.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(statusBarHeight == 0) {
			getLocationInWindow(location);
			screenY = location[1];
			Rect rect = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);
			int statusBarHeight = rect.top;
			int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop(); 
			this.statusBarHeight = contentViewTop - statusBarHeight;
			
			if(thumbContainer == null && getChildCount() > 0) {
				View c = getChildAt(0);
				if(c instanceof LinearLayout) {
					thumbContainer = (LinearLayout) c;
				}
			}
		}
		int mScrollOffset = computeHorizontalScrollOffset();
		int mScrollRange = computeHorizontalScrollRange();
		int w = getWidth();
		int h = getHeight();
		// Width still hidden to the right. For example, range 1000, width 400 and offset 300 give
		// 300, so the right arrow shows.
		int max = mScrollRange - (w + mScrollOffset);
		
		Paint linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.lightgray));
		linePaint.setStrokeWidth(4.0f);
		if(h > 0) {
			if(lastWidth != w || lastHeight != h) {
				// 이미지 로드
				leftArrow = BitmapFactory.decodeResource(getResources(), R.drawable.gif_left_arrow);
				leftArrow = BitmapUtil.scaleToHeight(leftArrow, h);
				rightArrow = BitmapFactory.decodeResource(getResources(), R.drawable.gif_right_arrow);
				rightArrow = BitmapUtil.scaleToHeight(rightArrow, h);
				
				lastWidth = w;
				lastHeight = h;
			}
		}
		int [] arrowPos = new int[2];
		if(getChildCount() > 0) {
			View tChild = getChildAt(0);
			tChild.getLocationInWindow(arrowPos);
		}
		if(leftArrow != null && rightArrow != null) {
			// The canvas uses scrolled coordinates, so lines drawn to w + offset span the visible
			// area.
			canvas.drawLine(0, 2, w + mScrollOffset, 2, linePaint);
			canvas.drawLine(0, h-2, w + mScrollOffset, h-2, linePaint);
			// 왼쪽 화살표
			if (40 < mScrollOffset) {
				// The content child's window x is negative when scrolled, so negating it moves the
				// arrow back near the visible left edge.
				int sx = -arrowPos[0] + leftArrow.getWidth()/2 + 6;
				canvas.drawBitmap(leftArrow, sx, 0, null);
			}
			// 오른쪽 화살표
			if (40 < max) {
				// Puts the arrow's right edge at the visible right edge, whose canvas x is offset
				// plus width.
				int sx = mScrollOffset + w - rightArrow.getWidth();
				canvas.drawBitmap(rightArrow, sx, 0, null);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
