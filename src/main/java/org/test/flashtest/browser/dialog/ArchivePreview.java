/*
 * Reads an archive's entry list on a new thread named "ArchivePreview" and shows the names in a
 * closable list dialog back on the UI thread. The callback always runs on the UI thread, whether
 * the read worked or not.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.LogUtil;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shows an archive's entries: reader lists them off the main thread, then a list of them opens and
 * the callback gets true; when the archive cannot be read the callback gets false and nothing
 * opens.
 */
class ArchivePreview {
    static void show(final Activity activity, final String title, final Callable<List<String>> reader, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> entries = null;
                try {
                    // Any exception from the reader is logged and leaves entries null, which is
                    // reported as a failure.
                    entries = reader.call();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                final List<String> result = entries;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the activity is already finishing no dialog opens, yet the callback
                        // still gets true if the entries were read.
                        if (result != null && !activity.isFinishing()) {
                            ListView list = new ListView(activity);
                            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, result));
                            new RoundCornerDialogBuilder(activity).setTitle(title).setView(list)
                                    .setPositiveButton(R.string.close, null).show();
                        }
                        callback.run(result != null);
                    }
                });
            }
        }, "ArchivePreview").start();
    }

    /**
     * Builds one listing row: "a.txt", 120, false gives "a.txt  (120)", while a directory shows
     * its bare name with no size.
     */
    static String line(String name, long size, boolean directory) {
        return directory ? name : name + "  (" + size + ")";
    }
}
