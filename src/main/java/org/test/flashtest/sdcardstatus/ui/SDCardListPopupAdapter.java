/*
 * Inflates or reuses a row for each Item and fills in its icon and text; path travels with the
 * Item, but no row shows it.
 */
package org.test.flashtest.sdcardstatus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvero.zipperplus7.R;

/**
 * Rows of the storage picker on the usage screen: an icon and the volume's name with its size.
 */
public class SDCardListPopupAdapter extends ArrayAdapter<SDCardListPopupAdapter.Item> {

    /**
     * Immutable row data; text is shown as given, so the caller builds the name and size into it.
     */
    public static class Item {
        public final String text;
        public final String path;
        public final int iconRes;

        public Item(String text, String path, int iconRes) {
            this.text = text;
            this.path = path;
            this.iconRes = iconRes;
        }
    }

    private final int layoutRes;

    public SDCardListPopupAdapter(Context context, int layoutRes, ArrayList<Item> items) {
        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its icon and text are reset, so every item must set
        // both.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        Item item = getItem(position);
        ((ImageView) row.findViewById(R.id.popupItemIcon)).setImageResource(item.iconRes);
        ((TextView) row.findViewById(R.id.popupItemText)).setText(item.text);
        return row;
    }
}
