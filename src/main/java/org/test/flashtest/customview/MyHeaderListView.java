package org.test.flashtest.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose header rows (addHeader) come before the adapter's rows; positions handed to
 * click listeners count the headers, toAdapterPosition takes them off again.
 */
public class MyHeaderListView extends ListView {
    public MyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeader(View header) {
        addHeaderView(header, null, false);
    }

    public int getHeaderCount() {
        return getHeaderViewsCount();
    }

    /**
     * View position (headers included) to adapter position; -1 for a header row.
     */
    public int toAdapterPosition(int position) {
        int p = position - getHeaderCount();
        return p >= 0 ? p : -1;
    }

    public int getItemIndex(int position) {
        return toAdapterPosition(position);
    }
}
