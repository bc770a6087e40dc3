package org.test.flashtest.browser.copy;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a storage spinner. setItems copies the list it is given; getItems is the live
 * list.
 */
public abstract class ShortCutAdapter extends BaseAdapter {
    protected final ArrayList<ShortCutItem> items = new ArrayList<>();
    /** True with the light theme (dark text). */
    protected boolean showHidden;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<ShortCutItem> getItems() {
        return items;
    }

    public void addItem(ShortCutItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void setItems(List<ShortCutItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void setShowHidden(boolean lightTheme) {
        showHidden = lightTheme;
        notifyDataSetChanged();
    }

    public void release() {
        items.clear();
        notifyDataSetChanged();
    }
}
