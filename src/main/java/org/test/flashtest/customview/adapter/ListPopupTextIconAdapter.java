/*
 * Fills a popup list from PopupItem entries, one row per item with a label and an optional icon. A
 * row layout is inflated only when the list offers no view to reuse. Its two child views are then
 * cached in a ViewHolder kept as the row's tag, so reused rows skip the lookups. The items list is
 * held, not copied, so changes made to it show once the list is refreshed.
 */
package org.test.flashtest.customview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zipperplus7.R;

public class ListPopupTextIconAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list; getView casts each element to PopupItem, so every element must be one.
     */
    private List items;

    public ListPopupTextIconAdapter(Context context, List items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null instead of throwing.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an id follows the slot, not the item, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v;
        ViewGroup vg;
        if (convertView == null) {
            vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.simple_list_item_1_icon, parent, false);
            v = new ViewHolder();
            v.textView = (TextView) vg.findViewById(R.id.text1);
            v.iconView = (ImageView) vg.findViewById(R.id.icon1);
            vg.setTag(v);
        } else {
            vg = (ViewGroup) convertView;
            v = (ViewHolder) vg.getTag();
        }

        PopupItem p = (PopupItem) getItem(position);
        if (p != null) {
            v.textView.setText(p.text);
            // A resource id counts as set only when positive. Zero or less clears the icon, so a
            // reused row never keeps the previous item's image.
            if (p.iconRes > 0) {
                v.iconView.setImageResource(p.iconRes);
            } else {
                v.iconView.setImageBitmap(null);
            }
        }

        return vg;
    }

    public static class PopupItem {
        public String text;
        public int iconRes;
        public int extra;
        public boolean checked;

        public PopupItem(String text, int iconRes) {
            this.text = text;
            this.iconRes = iconRes;
        }

        public PopupItem(String text, int iconRes, int extra) {
            this.text = text;
            this.iconRes = iconRes;
            this.extra = extra;
        }
    }

    public static class ViewHolder {
        TextView textView;
        ImageView iconView;
    }
}
