/*
 * Shows a titled dialog that lists key/value strings from two parallel lists, one row per key, and
 * copies a row's value to the clipboard on long press. show keeps the caller's lists without
 * copying them, inflates the layout, attaches the adapter and builds the dialog. OK and cancel
 * behave the same: they drop the dialog reference, hide the list and clear both lists, which
 * empties the caller's own list objects.
 */
package app.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import clipboard.ClipboardUtil;
import app.ui.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.ThemeUtil;

public class AppDetailsDialog {
    /**
     * Holds the shown dialog; OK and cancel set it back to null.
     */
    private AlertDialog dialog;
    /**
     * Keys, one per row; the row count comes from this list alone.
     */
    private ArrayList leftItems;
    private ListView detailList;
    private DetailAdapter adapter;
    /**
     * Values, matched to keys by index; extra values are never shown, and a missing value renders
     * as an empty string.
     */
    private ArrayList rightItems;
    /**
     * A weak reference, so the long-press handler skips copying once the context has been
     * collected.
     */
    private WeakReference contextRef;
    private LayoutInflater inflater;

    /**
     * Depends on show having set detailList; it is reached only from the dialog's own listeners.
     */
    private void hideAndClear() {
        detailList.setVisibility(View.INVISIBLE);
        if (leftItems != null) {
            leftItems.clear();
        }
        if (rightItems != null) {
            rightItems.clear();
        }
    }

    public void show(Context context, String title, ArrayList keys, ArrayList values) {
        contextRef = new WeakReference(context);
        // These are the caller's list objects, so hideAndClear later clears the caller's data as
        // well.
        leftItems = keys;
        rightItems = values;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate content
        ViewGroup content = (ViewGroup) inflater.inflate(
                org.dalvero.zipperplus7.R.layout.app_details_dlg_layout, null, false);

        detailList = (ListView) content.findViewById(org.dalvero.zipperplus7.R.id.detailList);

        adapter = new DetailAdapter();
        detailList.setAdapter(adapter);

        // 长按复制
        detailList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // The row count comes from leftItems, so this check on rightItems stops a row with
                // no matching value from throwing.
                if (position >= 0 && position < rightItems.size()) {
                    String text = (String) rightItems.get(position);
                    if (contextRef != null && contextRef.get() != null) {
                        ClipboardUtil.copyText(text, (Context) contextRef.get());
                    }
                }
                // Returning false leaves the long press unconsumed, so normal list handling still
                // runs after the copy.
                return false;
            }
        });

        // Build dialog
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(context);
        builder.setTitle(title);
        builder.setView(content);

        // Positive button
        builder.setPositiveButton(org.dalvero.zipperplus7.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The outer field is named explicitly because the listener's own dialog
                        // parameter hides it.
                        AppDetailsDialog.this.dialog = null;
                        hideAndClear();
                    }
                });

        // Cancel dialog -> same behavior
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppDetailsDialog.this.dialog = null;
                hideAndClear();
            }
        });

        // Icon
        int iconId = DialogHelper.getIconResId(0);
        // Light themes use DialogHelper icon 2 instead of icon 0.
        if (ThemeUtil.isUsingLightTheme(context)) {
            iconId = DialogHelper.getIconResId(2);
        }
        builder.setIcon(iconId);

        // Show
        dialog = builder.show();
    }

    // -------------------- 内部 Adapter --------------------
    private class DetailAdapter extends BaseAdapter {
        private TextView keyView;
        private TextView valueView;

        @Override
        public int getCount() {
            // Only keys decide the count, so a longer rightItems list does not add rows.
            return leftItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < leftItems.size()) {
                return leftItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup layout;

            // A new row is inflated against parent without being attached; a recycled convertView
            // is reused as it is.
            if (convertView == null) {
                layout = (ViewGroup) inflater.inflate(
                        org.dalvero.zipperplus7.R.layout.app_details_dlg_layout_item,
                        parent, false);
                layout.setTag(null);
            } else {
                layout = (ViewGroup) convertView;
            }

            // Both views are looked up again on every call, so these adapter fields only point at
            // the row bound most recently.
            keyView = (TextView) layout.findViewById(org.dalvero.zipperplus7.R.id.keyTv);
            valueView = (TextView) layout.findViewById(org.dalvero.zipperplus7.R.id.valueTv);

            // Positions outside either list show an empty string instead of throwing.
            String key = (position >= 0 && position < leftItems.size()) ? (String) leftItems.get(position) : "";
            String value = (position >= 0 && position < rightItems.size()) ? (String) rightItems.get(position) : "";

            keyView.setText(key);
            valueView.setText(value);

            return layout;
        }
    }
}
