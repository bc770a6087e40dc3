package org.test.flashtest.browser;

import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;

import app.filelist.GridScrollListener;

/**
 * Long-press and drag-and-drop for the browser's list and grid. A long press on a row calls the
 * listener's onPageSelected (the row's menu); with drag-and-drop on, a long press on a selectable
 * row picks it up instead, and releasing it over another row calls onPositionChanged(from, to).
 * Positions are view positions (headers included). While a row is held the page must stay still:
 * onScrollEnd runs when the drag begins and onScrollStart when it ends.
 */
class DragDropController implements AdapterView.OnItemLongClickListener {
    private final AbsListView view;
    private GridScrollListener listener;
    private boolean enabled;
    private int dragFrom = -1;

    DragDropController(AbsListView view) {
        this.view = view;
    }

    void setListener(GridScrollListener listener) {
        this.listener = listener;
        view.setOnItemLongClickListener(listener != null ? this : null);
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, android.view.View v, int position, long id) {
        if (enabled && listener.isSelectable(position)) {
            dragFrom = position;
            listener.onScrollEnd();
        } else {
            listener.onPageSelected(position);
        }
        return true;
    }

    /**
     * Returns true while a row is held, so the view does not scroll under the finger.
     */
    boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom < 0) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int from = dragFrom;
            dragFrom = -1;
            listener.onScrollStart();
            if (action == MotionEvent.ACTION_UP) {
                int to = view.pointToPosition((int) ev.getX(), (int) ev.getY());
                if (to != AdapterView.INVALID_POSITION && to != from) {
                    listener.onPositionChanged(from, to);
                } else {
                    listener.onPageSelected(from);
                }
            }
        }
        return true;
    }
}
