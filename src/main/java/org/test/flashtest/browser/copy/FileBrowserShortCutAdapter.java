/*
 * Spinner adapter for the storage list that builds its row views in code rather than from a
 * layout. The closed spinner and the drop-down both go through row(), which builds the view when
 * none can be reused. Either way, row() finds the icon, name and path by child index and binds the
 * item. The dropDown flag only decides whether the path line can appear.
 */
package org.test.flashtest.browser.copy;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.test.flashtest.util.ScreenUtil;

/**
 * The browser's storage spinner: the closed spinner shows the entry's icon and name; the open list
 * also shows each entry's path (up to pathLines lines) when showPath is set.
 */
public class FileBrowserShortCutAdapter extends ShortCutAdapter {
    private final Activity activity;
    /**
     * Upper limit on the lines of a path in the drop-down; longer paths are cut off.
     */
    private final int pathLines;
    private final boolean showPath;

    public FileBrowserShortCutAdapter(Activity activity, int pathLines, boolean showPath) {
        this.activity = activity;
        this.pathLines = pathLines;
        this.showPath = showPath;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner never shows the path.
        return row(position, convertView, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView, true);
    }

    private View row(int position, View convertView, boolean dropDown) {
        LinearLayout row;
        // Any LinearLayout passed in is assumed to be a row built below; the binding code reaches
        // its parts by child index.
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
        } else {
            int pad = (int) ScreenUtil.convertDpToPixel(activity, 6);
            row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(activity);
            int size = (int) ScreenUtil.convertDpToPixel(activity, 24);
            // Square 24 dp icon; the text column is added second, so it is child 1 and the icon
            // child 0.
            row.addView(icon, new LinearLayout.LayoutParams(size, size));
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            TextView name = new TextView(activity);
            name.setSingleLine(true);
            // Ellipsizing in the middle keeps both ends of a long name visible.
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            TextView path = new TextView(activity);
            path.setMaxLines(pathLines);
            path.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Name first, path second: the binding code reads them back as children 0 and 1 of the
            // text column.
            texts.addView(name);
            texts.addView(path);
            row.addView(texts);
        }
        ShortCutItem item = (ShortCutItem) getItem(position);
        ImageView icon = (ImageView) row.getChildAt(0);
        LinearLayout texts = (LinearLayout) row.getChildAt(1);
        TextView name = (TextView) texts.getChildAt(0);
        TextView path = (TextView) texts.getChildAt(1);
        // A null item leaves a reused row showing its previous content.
        if (item != null) {
            icon.setImageResource(item.icon);
            name.setText(item.name);
            path.setText(item.path);
            // The path shows only in the drop-down, with showPath set and a non-empty path; e.g.
            // with showPath true, the closed spinner still hides it.
            path.setVisibility(dropDown && showPath && !TextUtils.isEmpty(item.path) ? View.VISIBLE : View.GONE);
        }
        // The name color follows the inherited showHidden flag, black when set and white
        // otherwise; the path is always gray.
        int color = showHidden ? Color.BLACK : Color.WHITE;
        name.setTextColor(color);
        path.setTextColor(Color.GRAY);
        return row;
    }
}
