/*
 * Lets the user pick how to sort a result list: by size, date, name or type (sort types 1 to 4),
 * with a descending check box. OK hands both to the listener.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

public class SortTypeSelectDialog {

    public interface SortSelectListener {
        void onSortSelected(boolean descending, int sortType);
    }

    private final Activity activity;
    private String title = "";
    private SortSelectListener listener;
    /**
     * Both flags default to false, so a plain show() has neither the check box nor a cancel
     * button.
     */
    private boolean showDescending;
    private boolean showCancel;
    /**
     * Index of the selected row, starting at 0 (size); it stays on this object, so showing the
     * same dialog again preselects the last choice.
     */
    private int checked;

    public SortTypeSelectDialog(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setListener(SortSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the descending check box; without it every sort is ascending.
     */
    public void setShowDescending(boolean show) {
        showDescending = show;
    }

    public void setShowCancel(boolean show) {
        showCancel = show;
    }

    public void show() {
        // A new unchecked box is made on each show, so descending is never carried over between
        // shows.
        final CheckBox descending = new CheckBox(activity);
        descending.setText(R.string.descending);
        String[] types = {activity.getString(R.string.popup_menitem_sort_size), activity.getString(R.string.popup_menitem_sort_date),
                activity.getString(R.string.popup_menitem_sort_name), activity.getString(R.string.popup_menitem_sort_type)};
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setSingleChoiceItems(types, checked, (dialog, which) -> checked = which)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        // The row index is shifted to sort types 1 to 4, e.g. name at index 2
                        // gives 3; descending counts only when the box was shown.
                        listener.onSortSelected(showDescending && descending.isChecked(), checked + 1);
                    }
                });
        if (showDescending) {
            builder.setView(descending);
        }
        if (showCancel) {
            // The cancel button only closes the dialog, without calling the listener.
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }
}
