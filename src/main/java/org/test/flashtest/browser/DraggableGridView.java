package org.test.flashtest.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.filelist.GridScrollListener;

import org.test.flashtest.customview.HeaderGridView;

/**
 * The browser's grid: cells can be long-pressed for their menu or, with drag-and-drop on, dragged
 * onto a folder cell (DragDropController).
 */
public class DraggableGridView extends HeaderGridView {
    private final DragDropController dragDrop = new DragDropController(this);

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(GridScrollListener listener) {
        dragDrop.setListener(listener);
    }

    public void setEnableDragAndDrop(boolean enable) {
        dragDrop.setEnabled(enable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return dragDrop.onTouchEvent(ev) || super.onTouchEvent(ev);
    }
}
