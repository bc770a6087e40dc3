/*
 * Makes a LinearLayout behave like an auto-repeat button. A press fires one click at once, then
 * repeatRunnable clicks again every repeatDelay ms, starting after initialDelay, until the touch
 * ends or is cancelled. The repeating flag stops the chain when stopRepeat clears it or the view
 * is disabled, and every press sets it again. The touch listener consumes every event.
 */
package org.test.flashtest.viewer.comic.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class AutoRepeatButtonLayout extends LinearLayout {

	public AutoRepeatButtonLayout(Context context) {
		super(context);
		setupTouchListener();
	}

	private long initialDelay = 1000, repeatDelay = 1000;

	private boolean repeating = false;

	private void setupTouchListener() {
		repeating = true;
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					repeating = true;
					// Drops any pending repeat so a new press never runs two click chains at once.
					removeCallbacks(repeatRunnable);
					performClick();
					postDelayed(repeatRunnable, initialDelay);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP:
					removeCallbacks(repeatRunnable);
					break;
				}

				return true;
			}
		});
	}

	public void startRepeat() {
		repeating = true;
	}

	public void stopRepeat() {
		repeating = false;
	}

	private Runnable repeatRunnable = new Runnable() {
		public void run() {
			// A disabled view ends the chain and clears the flag until the next press.
			if (!isEnabled()) {
				repeating = false;
			}

			if (!repeating)
				return;
			removeCallbacks(repeatRunnable);

			performClick();

			postDelayed(repeatRunnable, repeatDelay);
		}
	};

	public AutoRepeatButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupTouchListener();
	}
}
