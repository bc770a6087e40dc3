/*
 * show lists the parts once, before asking, and builds the target name. join then concatenates
 * exactly that list, in order, on ProgressJob's worker and turns the result into the callback's
 * pair. Parts are found by probing numbered names, not by listing the folder.
 */
package org.test.flashtest.browser.dialog.hjsplit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import callback.PairCallback;
import callback.ResultCallback;

import org.apache.commons.compress.utils.IOUtils;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.ProgressJob;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.ProgressDialogX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Joins the parts of a split file (name.001, name.002, ... as HJSplit writes them) into name,
 * next to them, after asking. The callback gets (true, joined file) when it was written,
 * (false, null) when the question was declined, the name was taken or the join failed.
 */
public class FileJoinDialog {
    private final Activity activity;
    private final File first;
    private final PairCallback callback;

    public FileJoinDialog(Activity activity, File first, PairCallback callback) {
        this.activity = activity;
        this.first = first;
        this.callback = callback;
    }

    /**
     * Strips the last extension from the given part's name and probes base.001, base.002, ... in
     * the same folder. It stops at the first number that is not a regular file, so with .001 to
     * .003 present it finds three parts, and with .002 missing it finds only one. The name must
     * contain a dot, otherwise substring throws.
     */
    static ArrayList<File> parts(File first) {
        ArrayList<File> parts = new ArrayList<>();
        String base = first.getName().substring(0, first.getName().lastIndexOf('.'));
        for (int i = 1; ; i++) {
            File part = new File(first.getParentFile(), base + String.format(Locale.ROOT, ".%03d", i));
            if (!part.isFile()) {
                return parts;
            }
            parts.add(part);
        }
    }

    public void show() {
        final ArrayList<File> parts = parts(first);
        // The joined file takes the part's name without its numbered suffix, for example movie.mkv
        // from movie.mkv.001, and the message shows how many parts were found.
        String name = first.getName().substring(0, first.getName().lastIndexOf('.'));
        final File target = new File(first.getParentFile(), name);
        new RoundCornerDialogBuilder(activity)
                .setTitle(R.string.file_join)
                .setMessage(name + " (" + parts.size() + ")")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        join(parts, target);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(false, null);
                    }
                })
                .show();
    }

    private void join(final ArrayList<File> parts, final File target) {
        ProgressDialog progress = ProgressDialogX.show(activity, activity.getString(R.string.file_join), target.getName());
        ProgressJob.run(progress, "FileJoin", new Callable<File>() {
            @Override
            public File call() throws Exception {
                // An existing file is never overwritten; returning null makes the callback report
                // failure.
                if (target.exists()) {
                    return null;
                }
                // Parts are appended in list order into one stream; if any read or write throws,
                // the partial output is deleted before the exception is passed on.
                try (OutputStream out = new FileOutputStream(target)) {
                    for (File part : parts) {
                        try (InputStream in = new FileInputStream(part)) {
                            IOUtils.copy(in, out);
                        }
                    }
                } catch (Exception e) {
                    target.delete();
                    throw e;
                }
                return target;
            }
        }, new ResultCallback<Object>() {
            @Override
            public void run(Object joined) {
                callback.onResult(joined != null, joined);
            }
        });
    }
}
