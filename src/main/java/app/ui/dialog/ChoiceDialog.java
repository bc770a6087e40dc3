/*
 * A single-choice list dialog whose rows may carry an icon. The callback gets the picked index,
 * or null when the dialog is cancelled.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import callback.ResultCallback;

import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.StringUtils;

public class ChoiceDialog {

    /**
     * selected is the row checked at first. iconResIds may be null or shorter than options.
     */
    public static void show(Activity activity, String title, String[] options, final int[] iconResIds, int selected, final ResultCallback callback) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Rows past the end of iconResIds get 0, which
                // setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
                int icon = iconResIds != null && position < iconResIds.length ? iconResIds[position] : 0;
                row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                // The 16-pixel gap is added only beside an icon, so rows without one keep their
                // text at the edge.
                row.setCompoundDrawablePadding(icon != 0 ? 16 : 0);
                return row;
            }
        };
        AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity);
        if (StringUtils.isNotNull(title)) {
            builder.setTitle(title);
        }
        // Dismissing does not fire the cancel listener, so the callback runs once, with the row
        // index as an Integer (2 for the third option).
        builder.setSingleChoiceItems(adapter, selected, (dialog, which) -> {
            dialog.dismiss();
            callback.run(which);
        });
        // The back key or a touch outside passes null instead of an index.
        builder.setOnCancelListener(dialog -> callback.run(null));
        builder.show();
    }
}
