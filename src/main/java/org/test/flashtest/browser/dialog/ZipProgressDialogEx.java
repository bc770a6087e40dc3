/*
 * Both writers run inside the Callable that ProgressJob executes behind the dialog, and any
 * exception from them ends in the catch in showArchive, including a path element that is not a
 * String. writeZip configures one zip4j ZipFile and one ZipParameters and applies them to every
 * entry. write7z walks each selected path depth-first through add7z into a single
 * SevenZOutputFile.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import callback.ResultCallback;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Writes an archive in the foreground (when the background archive service is not running) behind
 * a spinner: format "7zip" through commons-compress, anything else (zip, jar) through zip4j with
 * the entry charset, the password (empty for none), the compression level 0-9 and a split size in
 * bytes (0 for one file). The callback gets whether the archive was written; a failed one is
 * removed.
 */
public class ZipProgressDialogEx {
    public static void showArchive(final Activity activity, String title, final File archive, final String charset, final String password,
                                   final String format, final int level, final long splitBytes, boolean encryptNames,
                                   final ArrayList files, final ResultCallback callback) {
        ProgressDialog dialog = ProgressDialogX.show(activity, title, archive.getName());
        ProgressJob.run(dialog, "ZipProgressDialogEx", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // The format match ignores case, so "7ZIP" also takes the 7z path; every other
                    // value, null included, goes to zip4j.
                    if ("7zip".equalsIgnoreCase(format)) {
                        write7z(archive, files);
                    } else {
                        writeZip(archive, charset, password, level, splitBytes, files);
                    }
                    return true;
                } catch (Exception e) {
                    LogUtil.e(e);
                    // Deleting here keeps a truncated archive from being left behind when writing
                    // stops midway.
                    archive.delete();
                    return false;
                }
            }
        }, callback);
    }

    private static void writeZip(File archive, String charset, String password, int level, long splitBytes, ArrayList files) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            if (StringUtils.isNotNull(charset)) {
                zip.setCharset(Charset.forName(charset));
            }
            ZipParameters params = new ZipParameters();
            // Level 0 stores entries uncompressed. A positive level picks the CompressionLevel
            // constant at that position in the enum's declared order, capped at 9, so 12 uses the
            // same constant as 9. A negative level keeps zip4j's defaults.
            if (level == 0) {
                params.setCompressionMethod(CompressionMethod.STORE);
            } else if (level > 0) {
                params.setCompressionLevel(CompressionLevel.values()[Math.min(9, level)]);
            }
            if (StringUtils.isNotNull(password)) {
                // With a password, every entry added with these params is written with standard
                // zip encryption.
                zip.setPassword(password.toCharArray());
                params.setEncryptFiles(true);
                params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            }
            // Folders are added with their contents as they are met; plain files are gathered so
            // they can go out in one call, which the split mode needs.
            ArrayList<File> plain = new ArrayList<>();
            for (Object path : files) {
                File f = new File((String) path);
                if (f.isDirectory()) {
                    zip.addFolder(f, params);
                } else {
                    plain.add(f);
                }
            }
            // With a split size, the gathered files go into a split set whose parts are at most
            // splitBytes each; otherwise they are appended in one call, which is skipped when
            // there are none.
            if (splitBytes > 0) {
                zip.createSplitZipFile(plain, params, true, splitBytes);
            } else if (!plain.isEmpty()) {
                zip.addFiles(plain, params);
            }
        }
    }

    private static void write7z(File archive, ArrayList files) throws Exception {
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            for (Object path : files) {
                File f = new File((String) path);
                add7z(out, f, f.getName());
            }
            // finish writes the 7z closing headers, so it has to follow the last entry and come
            // before the stream is closed.
            out.finish();
        }
    }

    /**
     * Adds f under name, then for a directory adds each child under name + "/" + child name, so
     * selecting /sdcard/docs holding a.txt yields the entries docs and docs/a.txt.
     */
    private static void add7z(SevenZOutputFile out, File f, String name) throws Exception {
        out.putArchiveEntry(out.createArchiveEntry(f, name));
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                // File contents are copied in 64 KiB chunks until read returns -1; a directory
                // gets an entry with no data.
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
        out.closeArchiveEntry();
        // listFiles gives null for a plain file or an unreadable folder, and then nothing more is
        // added below this entry.
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                add7z(out, child, name + "/" + child.getName());
            }
        }
    }
}
