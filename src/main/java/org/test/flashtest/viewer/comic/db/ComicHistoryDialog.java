/*
 * Fetches every history item from HistoryDao through an RxAsyncTask and, once the result arrives
 * and the activity is still alive, lists the items' paths in a round-corner dialog. A tap passes
 * the matching item's path to the callback and a cancel passes null. A failed load is only logged,
 * so then the callback never runs.
 */
package org.test.flashtest.viewer.comic.db;

import android.app.Activity;
import android.content.DialogInterface;

import callback.ResultCallback;
import db.HistoryDao;
import db.HistoryItem;

import java.util.Vector;

import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.async.RxAsyncTask;

/**
 * Lists the comic reading history, newest first; the picked path goes to the callback, a cancel
 * gives null.
 */
public class ComicHistoryDialog {

    public static void show(final Activity activity, final String title, final ResultCallback<String> callback) {
        // The loaded Vector is the same one the click listener below indexes into, so taps map to
        // these items.
        new RxAsyncTask<Vector<HistoryItem>>(() -> new HistoryDao(activity.getApplicationContext()).getAllItems(),
                new RxAsyncTask.OnResultListener<Vector<HistoryItem>>() {
                    @Override
                    public void onResult(final Vector<HistoryItem> items) {
                        // If the activity is gone, no dialog is shown and the callback is never
                        // called.
                        if (ActivityUtil.isActivityDestroyed(activity)) {
                            return;
                        }
                        // paths[i] comes from items.get(i), so the position the list reports maps
                        // straight back to its item.
                        String[] paths = new String[items.size()];
                        for (int i = 0; i < paths.length; i++) {
                            paths[i] = items.get(i).path;
                        }
                        new RoundCornerDialogBuilder(activity)
                                .setTitle(title)
                                .setItems(paths, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        callback.run(items.get(which).path);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Callers must accept null as the result of a cancel.
                                        callback.run(null);
                                    }
                                })
                                .create().show();
                    }

                    @Override
                    public void onError(Throwable th) {
                        // Only logged: no dialog is shown and the callback is not called.
                        LogUtil.e(th);
                    }
                }).execute();
    }
}
