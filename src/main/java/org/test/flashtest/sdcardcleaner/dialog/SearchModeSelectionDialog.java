/*
 * Asks how a storage search is to run before it starts: FAST reads the media library's index,
 * DEEP walks every folder. The callback gets the chosen mode only after a pick; cancelling the
 * dialog starts nothing.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Activity;

import app.ui.dialog.ChoiceDialog;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;

public class SearchModeSelectionDialog {

    public enum SearchMode {
        FAST, DEEP
    }

    public static void show(Activity activity, final ResultCallback<SearchMode> callback) {
        String[] modes = {activity.getString(R.string.sdopt_search_mode_fast), activity.getString(R.string.sdopt_search_mode_deep)};
        ChoiceDialog.show(activity, activity.getString(R.string.sdopt_search_mode), modes, null, -1, new ResultCallback<Integer>() {
            @Override
            public void run(Integer which) {
                if (which != null) {
                    callback.run(SearchMode.values()[which]);
                }
            }
        });
    }
}
