/*
 * Finds the SVG icons offered for shortcuts: the app's assets/svgicons are copied once to the
 * cache folder, and the callback gets the copies sorted by name (an empty array when there are
 * none), on the UI thread. A stopped task delivers nothing.
 */
package org.test.flashtest.shortcutmake;

import android.app.Activity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callback.ResultCallback;

import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

public class SVGLoadTask extends CommonTask<Void, Void, File[]> {
    static final String ASSET_DIR = "svgicons";

    private final Activity activity;
    private final ResultCallback callback;
    private volatile boolean stopped;

    public SVGLoadTask(Activity activity, ResultCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void stopTask() {
        stopped = true;
        cancel(false);
    }

    @Override
    protected File[] doInBackground(Void... params) {
        List<File> files = new ArrayList<>();
        File dir = new File(activity.getCacheDir(), ASSET_DIR);
        try {
            String[] names = activity.getAssets().list(ASSET_DIR);
            if (names == null) {
                return new File[0];
            }
            Arrays.sort(names);
            dir.mkdirs();
            for (String name : names) {
                if (stopped) {
                    return null;
                }
                if (!name.toLowerCase().endsWith(".svg")) {
                    continue;
                }
                File f = new File(dir, name);
                if (!f.exists()) {
                    try (InputStream in = activity.getAssets().open(ASSET_DIR + "/" + name)) {
                        Files.copy(in, f.toPath());
                    }
                }
                files.add(f);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return files.toArray(new File[0]);
    }

    @Override
    protected void onPostExecute(File[] files) {
        if (!stopped) {
            callback.run(files);
        }
    }
}
