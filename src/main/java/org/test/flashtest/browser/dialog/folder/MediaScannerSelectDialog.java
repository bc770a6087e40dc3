/*
 * Builds the dialog's view in code: a vertical layout holding the message, a two-button radio
 * group and the sub-folder box. The group and the box are read only when OK is pressed.
 */
package org.test.flashtest.browser.dialog.folder;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import callback.PairCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

/**
 * Asks which media scan to run: 1 all media, 2 this folder (preselected choice given), with a box
 * for including the sub-folders. The callback gets (type, includeSub), or (null, null) when the
 * question is cancelled.
 */
public class MediaScannerSelectDialog {
    public static void show(Activity activity, String title, String message, int preselected, boolean subChecked, final PairCallback callback) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels for the padding, for example 32 px at density 2.0; the bottom
        // padding stays 0.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, 0);
        TextView text = new TextView(activity);
        text.setText(message);
        final RadioGroup group = new RadioGroup(activity);
        RadioButton all = new RadioButton(activity);
        // The button ids are set by hand to 1 and 2, so getCheckedRadioButtonId returns the scan
        // type directly.
        all.setId(1);
        all.setText(R.string.media_scan_all);
        RadioButton folder = new RadioButton(activity);
        folder.setId(2);
        folder.setText(R.string.file_info_folder);
        group.addView(all);
        group.addView(folder);
        // Any preselected value other than 1, such as 0 or 3, checks the folder choice.
        group.check(preselected == 1 ? 1 : 2);
        final CheckBox sub = new CheckBox(activity);
        sub.setText(R.string.search_include_sub_folder);
        sub.setChecked(subChecked);
        body.addView(text);
        body.addView(group);
        body.addView(sub);
        new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setView(body)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked id and the box state are read at click time, so the callback
                        // gets what the user left selected, boxed as Integer and Boolean.
                        callback.onResult(group.getCheckedRadioButtonId(), sub.isChecked());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(null, null);
                    }
                })
                .show();
    }
}
