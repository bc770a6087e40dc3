/*
 * Keeps a list of header views and the caller's adapter. When at least one header exists,
 * setAdapter installs a HeaderAdapter that reports the headers first and shifts every later
 * position by the header count before asking the inner adapter. Adding a header after an adapter
 * is set reinstalls the wrapper, so the new header appears.
 */
package org.test.flashtest.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with header cells (addHeader) before the adapter's cells. The adapter handed to
 * setAdapter is wrapped so that positions count the headers; toAdapterPosition takes them off.
 */
public class HeaderGridView extends GridView {
    private final ArrayList<View> headers = new ArrayList<>();
    private ListAdapter inner;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeader(View header) {
        headers.add(header);
        if (inner != null) {
            // Each call builds a new wrapper, and each new wrapper registers its own observer on
            // the inner adapter.
            setAdapter(inner);
        }
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int toAdapterPosition(int position) {
        int p = position - headers.size();
        // Positions inside the headers map to -1. For example, with two headers, position 1 gives
        // -1 and position 5 gives 3.
        return p >= 0 ? p : -1;
    }

    public int getItemIndex(int position) {
        return toAdapterPosition(position);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        inner = adapter;
        // With no headers or no adapter, the grid gets the adapter unwrapped and positions need no
        // shifting.
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwarding the inner adapter's change events makes the grid refresh when the wrapped
            // data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return headers.size() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < headers.size() ? null : adapter.getItem(position - headers.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Headers get one extra view type, numbered after the inner types, so a recycled
            // header view is never passed to the inner adapter's getView as convertView.
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position < headers.size() ? adapter.getViewTypeCount() : adapter.getItemViewType(position - headers.size());
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells are never enabled, so they cannot be clicked or selected.
            return position >= headers.size() && adapter.isEnabled(position - headers.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headers.size()) {
                return headers.get(position);
            }
            return adapter.getView(position - headers.size(), convertView, parent);
        }
    }
}
