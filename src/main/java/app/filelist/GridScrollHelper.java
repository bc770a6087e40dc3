/*
 * Moves a GridView to a target position and keeps reapplying setSelection until the grid settles.
 * scheduleScroll records the target, resets retryCount, selects at once and posts scrollRunnable
 * after 300 ms. The runnable then reselects every 100 ms until one of these happens: the retry
 * limit is reached, the target is below 5, the grid no longer starts at row 0, or cancelScroll
 * clears running. smoothScrollTo can also add a one-shot scroll listener that applies a pixel
 * offset. The Handler is tied to the thread that builds the helper.
 */
package app.filelist;

import android.os.Handler;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

public class GridScrollHelper {
    private final static String TAG = "b0";

    Handler handler;
    private GridView gridView;

    private int targetPosition = GridView.INVALID_POSITION;
    private int targetOffset = 0;
    private int retryCount = 0;
    private AtomicBoolean running;
    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!running.get()) {
                    return;
                }
                int pos = targetPosition;
                int offset = targetOffset;
                // Checks the count before raising it: runs with counts 0, 1 and 2 proceed, and the
                // fourth run stops. That gives at most three reselections after the first one in
                // scheduleScroll.
                if (retryCount++ > 2) {
                    return;
                }
                if (pos < 5) {
                    return;
                }
                // Reselects only while the first visible position is still 0; once the grid has
                // moved away from the top, retrying stops.
                if (gridView.getFirstVisiblePosition() != 0) {
                    return;
                }
                gridView.setSelection(pos);
                // Reposts only when the target read at the start of this run is unchanged; a newer
                // scheduleScroll sets a new target and posts its own run.
                if (targetPosition == pos && targetOffset == offset) {
                    handler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    public GridScrollHelper(GridView gridView) {
        handler = new Handler();
        running = new AtomicBoolean(false);
        this.gridView = gridView;
    }

    private void scheduleScroll(int position, int offset) {
        try {
            retryCount = 0;
            targetPosition = position;
            targetOffset = offset;
            running.set(true);
            // Removing any pending run first means overlapping calls never leave two retry chains
            // sharing retryCount.
            handler.removeCallbacks(scrollRunnable);
            gridView.setSelection(targetPosition);
            handler.postDelayed(scrollRunnable, 300);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void cancelScroll() {
        try {
            running.set(false);
            handler.removeCallbacks(scrollRunnable);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void smoothScrollTo(int position, final int offset) {
        // An offset of 0 needs no adjustment, so no listener is added.
        if (offset != 0) {
            ViewTreeObserver vto = gridView.getViewTreeObserver();
            vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The listener removes itself on its first callback, so the offset is applied
                    // at most once per call.
                    vto.removeOnScrollChangedListener(this);
                    LogUtil.d(TAG, "onScrollChanged");
                    // If a later smoothScrollTo has replaced targetOffset with a different value,
                    // this older listener skips its scroll.
                    if (offset == targetOffset) {
                        gridView.smoothScrollBy(offset, 0);
                    }
                }
            });
        }
        scheduleScroll(position, offset);
    }
}
