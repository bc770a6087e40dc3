package org.test.flashtest.browser.dialog;

import android.app.Activity;

import callback.ResultCallback;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.test.flashtest.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lists the entries of a zip through zip4j, which also reads split zips (name.z01, ...) and zips
 * whose names need the given encoding. The callback gets whether the zip could be read.
 */
public class Zip4jPreviewDialog {
    public static void show(Activity activity, String title, final File file, int type, final String encoding, ResultCallback callback) {
        ArchivePreview.show(activity, title, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> lines = new ArrayList<>();
                try (ZipFile zip = new ZipFile(file)) {
                    if (StringUtils.isNotNull(encoding)) {
                        zip.setCharset(Charset.forName(encoding));
                    }
                    for (FileHeader h : zip.getFileHeaders()) {
                        lines.add(ArchivePreview.line(h.getFileName(), h.getUncompressedSize(), h.isDirectory()));
                    }
                }
                return lines;
            }
        }, callback);
    }
}
