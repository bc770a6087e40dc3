/*
 * The launcher apps of AppListFragment: icon, label and package per row; the rows whose positions
 * are in the fragment's match list (its search) are highlighted.
 */
package org.test.flashtest.shortcutmake;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.dalvero.zipperplus7.R;

import java.util.ArrayList;
import java.util.Vector;

import appmodel.AppItem;

public class AppListAdapter extends BaseAdapter {
    /**
     * An ARGB color with alpha 0x66 (102 of 255, about 40 % opaque), so the row content stays
     * readable through the highlight. ActivityListAdapter's rows get it through bindRow.
     */
    static final int MATCH_COLOR = 0x663F51B5;
    private final Activity activity;
    /**
     * A raw Vector of positions. getView looks for Integer.valueOf(position), so only Integer
     * entries can match.
     */
    private final Vector matchPositions;
    private ArrayList<AppItem> items = new ArrayList<AppItem>();

    public AppListAdapter(Activity activity, Vector matchPositions) {
        this.activity = activity;
        this.matchPositions = matchPositions;
    }

    public void setItems(ArrayList<AppItem> items) {
        // The list is kept as given, not copied, so the caller's later changes show on the next
        // redraw.
        this.items = items;
        notifyDataSetChanged();
    }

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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppItem item = items.get(position);
        return bindRow(activity, convertView, parent, item.getIcon(), item.getLabel(), item.getPackageName(), matchPositions.contains(Integer.valueOf(position)));
    }

    /**
     * Shared by both adapters. A recycled row is refilled; otherwise the item layout is inflated
     * with the parent's layout parameters but not attached, since the list attaches it.
     */
    static View bindRow(Activity activity, View convertView, ViewGroup parent, android.graphics.Bitmap icon, String label, String detail, boolean matched) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.quick_shortcut_make_list_item, parent, false);
        ((ImageView) row.findViewById(R.id.iconIv)).setImageBitmap(icon);
        ((TextView) row.findViewById(R.id.labelTv)).setText(label);
        ((TextView) row.findViewById(R.id.classTv)).setText(detail);
        // Set on every bind, because a recycled row may still carry another row's highlight.
        row.setBackgroundColor(matched ? MATCH_COLOR : Color.TRANSPARENT);
        return row;
    }
}
