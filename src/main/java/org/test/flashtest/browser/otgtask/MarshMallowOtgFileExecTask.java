package org.test.flashtest.browser.otgtask;

import android.app.Activity;
import android.app.ProgressDialog;

import callback.PairCallback;
import callback.ResultCallback;

import org.apache.commons.compress.utils.IOUtils;
import org.test.flashtest.browser.dialog.ProgressJob;

import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.otg.OtgFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * Copies a file of a USB (OTG) drive to the device's own storage (OtgFile.getCopyedFilePathOnSD)
 * behind a spinner, so that it can be opened like any local file. The callback gets (true, path of
 * the copy), or (false, null) when the copy failed.
 */
public class MarshMallowOtgFileExecTask {
    public static void start(Activity activity, OtgFile file, PairCallback callback) {
        startCopy(activity, file, callback);
    }

    public static void startCopy(final Activity activity, final OtgFile file, final PairCallback callback) {
        ProgressDialog dialog = ProgressDialogX.show(activity, file.getName(), null);
        ProgressJob.run(dialog, "OtgCopy", new Callable<String>() {
            @Override
            public String call() throws Exception {
                File target = new File(file.getCopyedFilePathOnSD());
                target.getParentFile().mkdirs();
                try (InputStream in = activity.getContentResolver().openInputStream(file.getUri());
                     OutputStream out = new FileOutputStream(target)) {
                    IOUtils.copy(in, out);
                } catch (Exception e) {
                    target.delete();
                    throw e;
                }
                return target.getAbsolutePath();
            }
        }, new ResultCallback<Object>() {
            @Override
            public void run(Object path) {
                callback.onResult(path != null, path);
            }
        });
    }
}
