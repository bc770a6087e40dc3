/*
 * The list of a folder-compare pane with drag and drop. While drag and drop is on, a long press
 * picks a row up; dropping it on a row of the same list reports onPositionChanged(from, to), and
 * dropping it on the other pane's list pastes it into the folder that pane shows. The long press
 * itself is reported as onPageSelected, the drag's start and end as onScrollEnd/onScrollStart, so
 * paging is off only while a row is held.
 */
package fc.control;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import app.filelist.GridScrollListener;
import fc.app.listview.FileListView;

import org.dalvero.zipperplus7.R;

public class DraggableListViewEx extends ListView {
    private boolean leftSide;
    private FileListView fileListView;
    private GridScrollListener dropListener;
    private boolean dragAndDrop;
    private int dragFrom = INVALID_POSITION;
    private boolean dragging;

    public DraggableListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (dropListener == null) {
                    return false;
                }
                dropListener.onPageSelected(position);
                if (dragAndDrop && dropListener.isSelectable(position)) {
                    dragFrom = position;
                    dragging = false;
                    return true;
                }
                return false;
            }
        });
    }

    public void setLeftSide(boolean leftSide) {
        this.leftSide = leftSide;
    }

    public void setFileListview(FileListView fileListView) {
        this.fileListView = fileListView;
    }

    public void setDropListener(GridScrollListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setEnableDragAndDrop(boolean enable) {
        this.dragAndDrop = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    dropListener.onScrollEnd();
                }
                return true;
            case MotionEvent.ACTION_UP:
                int from = dragFrom;
                endDrag();
                drop(from, ev);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return true;
    }

    private void endDrag() {
        dragFrom = INVALID_POSITION;
        if (dragging) {
            dragging = false;
            dropListener.onScrollStart();
        }
    }

    private void drop(int from, MotionEvent ev) {
        int rawX = (int) ev.getRawX();
        int rawY = (int) ev.getRawY();
        if (contains(this, rawX, rawY)) {
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (to != INVALID_POSITION && to != from) {
                dropListener.onPositionChanged(from, to);
            }
            return;
        }
        // the nearest ancestor that holds the other list (the activity's window, also when embedded)
        int otherId = leftSide ? R.id.right_list : R.id.left_list;
        View root = this;
        while (root.findViewById(otherId) == null && root.getParent() instanceof View) {
            root = (View) root.getParent();
        }
        View other = root.findViewById(otherId);
        if (other != null && contains(other, rawX, rawY)) {
            dropOnOther(other, from);
        }
    }

    /** The row at from was dropped on the other pane's list. */
    protected void dropOnOther(View other, int from) {
        if (other instanceof DraggableListViewEx && fileListView != null) {
            FileListView otherPane = ((DraggableListViewEx) other).fileListView;
            if (otherPane != null) {
                fileListView.pasteItemsTo(new File(otherPane.getCurrentAbsolutePath()), from);
            }
        }
    }

    private static boolean contains(View v, int rawX, int rawY) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight()).contains(rawX, rawY);
    }
}
