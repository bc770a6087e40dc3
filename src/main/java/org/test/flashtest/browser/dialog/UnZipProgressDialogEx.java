package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import callback.ResultCallback;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnRar;

import net.lingala.zip4j.ZipFile;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

/**
 * Extracts an archive in the foreground (when the background archive service is not running)
 * behind a spinner, then hands the callback whether it worked; with deleteArchive the archive is
 * removed after a good extraction.
 */
public class UnZipProgressDialogEx {
    public static void showProgress(final Activity activity, String title, final File src, final File target, final int type,
                                    final String charset, final boolean deleteArchive, final ResultCallback callback) {
        ProgressDialog dialog = ProgressDialogX.show(activity, title, src.getName());
        ProgressJob.run(dialog, "UnZipProgressDialogEx", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return extract(src, target, type, charset) && (!deleteArchive || src.delete());
            }
        }, callback);
    }

    /**
     * Extracts src into target (made when missing) by its type code: 7z (86), rar and cbr (82, 92),
     * anything else as a zip whose names use charset. False when the archive cannot be read or
     * needs a password.
     */
    static boolean extract(File src, File target, int type, String charset) {
        try {
            if (!target.isDirectory() && !target.mkdirs()) {
                return false;
            }
            if (type == 86) {
                return Un7Zip.extract(src.getAbsolutePath(), target.getAbsolutePath(), null) == 0;
            } else if (type == 82 || type == 92) {
                return UnRar.extract(src.getAbsolutePath(), target.getAbsolutePath(), null) == 0;
            }
            try (ZipFile zip = new ZipFile(src)) {
                if (StringUtils.isNotNull(charset)) {
                    zip.setCharset(Charset.forName(charset));
                }
                zip.extractAll(target.getAbsolutePath());
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }
    }
}
