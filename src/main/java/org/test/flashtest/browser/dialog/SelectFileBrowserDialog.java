package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import callback.PairCallback;
import tasks.SelectedItem;

import org.dalvero.zipperplus7.R;

/**
 * Picks files for a job in CmdBrowserDialog's listing: a file tap ticks or unticks it (the title
 * counts the ticks), OK hands over the ticked files (SelectedItem, type 4, full path) with the
 * folder shown; cancel hands over two nulls.
 */
public class SelectFileBrowserDialog extends CmdBrowserDialog {
    private final String title;
    private PairCallback<? super SelectedItem[], ? super String> pairCallback;
    private final ArrayList<String> picked = new ArrayList<String>();

    private SelectFileBrowserDialog(Activity activity, String title, String startPath, int openType, File root,
                                    PairCallback<? super SelectedItem[], ? super String> callback) {
        super(activity, title, startPath, openType, "", root, false, null);
        this.title = title;
        this.pairCallback = callback;
    }

    public static SelectFileBrowserDialog open(Activity activity, String title, String startPath, int openType, File root,
                                               PairCallback<? super SelectedItem[], ? super String> callback) {
        SelectFileBrowserDialog dlg = new SelectFileBrowserDialog(activity, title, startPath, openType, root, callback);
        dlg.show();
        return dlg;
    }

    @Override
    protected void onFolderChosen(File folder) {
        SelectedItem[] items = new SelectedItem[picked.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = new SelectedItem(picked.get(i), 4);
        }
        answer(items, folder.getAbsolutePath());
    }

    /** A file tap (a path) toggles it; null is the cancel. */
    @Override
    protected void finish(String[] result) {
        if (result == null) {
            answer(null, null);
            return;
        }
        if (!picked.remove(result[0])) {
            picked.add(result[0]);
        }
        ((TextView) findViewById(R.id.titleTv)).setText(picked.isEmpty() ? title : title + " (" + picked.size() + ")");
    }

    private void answer(SelectedItem[] items, String folder) {
        PairCallback<? super SelectedItem[], ? super String> cb = pairCallback;
        pairCallback = null;
        if (isShowing()) {
            dismiss();
        }
        if (cb != null) {
            cb.onResult(items, folder);
        }
    }
}
