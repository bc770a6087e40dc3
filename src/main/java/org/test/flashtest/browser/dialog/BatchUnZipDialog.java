/*
 * Builds a small form with the message and a charset spinner, and on OK extracts every chosen
 * archive with the charset that was picked. With a host and a live BackgroundTaskHolder, handOff
 * queues each archive with the service (connecting first when needed) and opens the service's
 * progress screen. Otherwise extractHere runs the archives one after another on a worker thread
 * through ProgressJob, moving a bar one step per archive. Both paths send each archive to
 * targetOf's folder.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.filelist.FileItem;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.serviceback.BackgroundTaskHolder;
import org.test.flashtest.serviceback.ServiceCallback;
import org.test.flashtest.serviceback.UnZipWorkingMgrDialog;
import org.test.flashtest.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Extracts several archives at once, each into a folder of its own name inside folder, with the
 * entry charset picked from the list. Inside the browser host the work goes to the background
 * archive service (and its progress screen opens); otherwise it runs here behind a progress bar.
 * The callback gets true when everything was handed off or extracted.
 */
public class BatchUnZipDialog {
    public static void show(final Activity activity, final ScrollMain host, String title, final ArrayList<FileItem> items, String message,
                            final String folder, String charset, ArrayList<String> charsets, final ResultCallback<Boolean> callback) {
        TextView text = new TextView(activity);
        text.setText(message);
        final Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, charsets));
        // A charset that is not in the list gives indexOf -1, so the first entry is selected
        // instead.
        spinner.setSelection(Math.max(0, charsets.indexOf(charset)));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, 0);
        body.addView(text);
        body.addView(spinner);
        // Copies the list, so later changes to the caller's items do not change what gets
        // extracted.
        final ArrayList<FileItem> archives = new ArrayList<>(items);
        new RoundCornerDialogBuilder(activity)
                .setTitle(title)
                .setView(body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String chosen = (String) spinner.getSelectedItem();
                        if (host != null && BackgroundTaskHolder.getInstance() != null) {
                            handOff(activity, archives, folder, chosen);
                            // Reports true as soon as the work is queued, before any archive is
                            // actually extracted.
                            callback.run(true);
                        } else {
                            extractHere(activity, archives, folder, chosen, callback);
                        }
                    }
                })
                .show();
    }

    static File targetOf(FileItem item, String folder) {
        // Names the target after the archive without its extension, e.g. "photos.zip" in
        // "/sdcard/out" goes to "/sdcard/out/photos".
        return new File(folder, FileUtil.splitNameAndExtension(item.file.getName())[0]);
    }

    private static void handOff(final Activity activity, final ArrayList<FileItem> archives, final String folder, final String charset) {
        final BackgroundTaskHolder holder = BackgroundTaskHolder.getInstance();
        if (holder.isConnected()) {
            for (FileItem item : archives) {
                holder.startUnzip(item.file, targetOf(item, folder), item.itemCount, charset);
            }
        } else {
            // When the service is not connected, the unzip jobs wait on a one-shot callback that
            // first unregisters itself, so a later reconnect cannot start them twice; on failure
            // it unregisters and nothing is started.
            holder.addCallback(new ServiceCallback() {
                @Override
                public void onConnected() {
                    holder.removeCallback(this);
                    for (FileItem item : archives) {
                        holder.startUnzip(item.file, targetOf(item, folder), item.itemCount, charset);
                    }
                }

                @Override
                public void onFailed() {
                    holder.removeCallback(this);
                }
            });
            holder.connect();
        }
        // The progress screen opens right away on both branches, even while the service is still
        // connecting.
        activity.startActivity(new Intent(activity, UnZipWorkingMgrDialog.class));
    }

    private static void extractHere(final Activity activity, final ArrayList<FileItem> archives, final String folder, final String charset,
                                    final ResultCallback<Boolean> callback) {
        // The bar's maximum is the number of archives, so each finished archive moves it one step.
        final ProgressDialog dialog = ProgressJob.showBar(activity, activity.getString(R.string.unzip), archives.size());
        ProgressJob.run(dialog, "BatchUnZip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean ok = true;
                for (int i = 0; i < archives.size(); i++) {
                    FileItem item = archives.get(i);
                    // `&=` still runs extract for every archive after a failure: with three
                    // archives where the second fails, all three are tried and the result is
                    // false.
                    ok &= UnZipProgressDialogEx.extract(item.file, targetOf(item, folder), item.itemCount, charset);
                    // Copies the loop index into a final local so the posted runnable sets the
                    // count reached at this point.
                    final int done = i + 1;
                    ProgressJob.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setProgress(done);
                        }
                    });
                }
                // True only when every archive was extracted; this is the result passed on through
                // ProgressJob.run with the callback.
                return ok;
            }
        }, callback);
    }
}
