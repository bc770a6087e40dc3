/*
 * Gathers the chosen paths and everything under them, describes them to WorkProgress as listing
 * lines, then writes them with write7z for type code 86 or writeZip for any other code. Entry
 * names are taken relative to the parent of the first chosen path by name(), which
 * WorkProgress.follow also uses. The outcome goes into the work's flags: succeeded, cancelled when
 * a writer returns false, or failed through WorkProgress.fail with the exception's message.
 */
package org.test.flashtest.serviceback;

import android.content.Context;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.tukaani.xz.LZMA2Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes a work's archive from its files, on the job thread of UnZipService: zip and jar through
 * zip4j (password, level, split size, name charset), 7z through Commons Compress (LZMA2; it cannot
 * encrypt, so a 7z with a password is refused). Entries are named from the folder that holds the
 * chosen files.
 */
public class ZipWorker {
    private final UnZipService service;
    private final Context context;

    public ZipWorker(UnZipService service, Context context) {
        this.service = service;
        this.context = context;
    }

    public void compress(UnZipWork work) {
        try {
            boolean password = StringUtils.isNotNull(work.ab);
            // The job is refused before any file is collected or written.
            if (work.phase == 86 && password) {
                WorkProgress.fail(service, work, context.getString(R.string.msg_7zip_password_unsupported));
                return;
            }
            List<File> files = new ArrayList<>();
            for (String path : work.files) {
                collect(new File(path), files);
            }
            // An empty file list throws here, and the catch below reports it as a failure.
            File root = new File(work.files.get(0)).getParentFile();
            WorkProgress progress = new WorkProgress(service, work);
            progress.onListing(listing(files, root));
            boolean done = work.phase == 86 ? write7z(work, files, root, progress) : writeZip(work, files, root, progress);
            if (done) {
                work.succeeded = true;
            } else {
                work.cancelled = true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            WorkProgress.fail(service, work, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** file, and inside a folder everything under it, folders before their contents */
    private static void collect(File file, List<File> out) {
        // A folder is added before its children, so its entry precedes its contents. listFiles
        // returns null for a plain file, which ends the recursion.
        out.add(file);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collect(child, out);
            }
        }
    }

    /** file's entry name: its path under root, a folder's with a closing "/" */
    static String name(File file, File root) {
        String path = file.getAbsolutePath();
        String top = root.getAbsolutePath() + File.separator;
        // With root /sdcard/Docs, /sdcard/Docs/a/b.txt becomes "a/b.txt" and the folder
        // /sdcard/Docs/a becomes "a/". A file outside root gets only its own name.
        String name = path.startsWith(top) ? path.substring(top.length()) : file.getName();
        return file.isDirectory() ? name + "/" : name;
    }

    private static String[] listing(List<File> files, File root) {
        String[] lines = new String[files.size()];
        for (int i = 0; i < lines.length; i++) {
            File f = files.get(i);
            // Columns: name|0|size|folder flag|0|index. onListing reads column 2 as the byte count
            // and column 3 to tell files from folders, so a folder adds 0 bytes.
            lines[i] = name(f, root) + "|0|" + (f.isDirectory() ? 0 : f.length()) + "|" + (f.isDirectory() ? 1 : 0) + "|0|" + i;
        }
        return lines;
    }

    private boolean writeZip(UnZipWork work, List<File> files, File root, WorkProgress progress) throws Exception {
        ZipFile zip = new ZipFile(work.Xa);
        if (StringUtils.isNotNull(work.charset)) {
            zip.setCharset(Charset.forName(work.charset));
        }
        ZipParameters params = new ZipParameters();
        // zip4j then names entries relative to root, matching name().
        params.setDefaultFolderPath(root.getAbsolutePath());
        // The level is clamped: 12 becomes 9 and -3 becomes 0, which stores without compression.
        int level = Math.max(0, Math.min(9, work.compressionLevel));
        if (level == 0) {
            params.setCompressionMethod(CompressionMethod.STORE);
        } else {
            // The level is used as an index into the enum's constants, so 5 picks values()[5].
            params.setCompressionLevel(CompressionLevel.values()[level]);
        }
        if (StringUtils.isNotNull(work.ab)) {
            zip.setPassword(work.ab.toCharArray());
            params.setEncryptFiles(true);
            params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        // In thread mode addFiles returns at once, and follow polls the monitor until the task
        // ends.
        zip.setRunInThread(true);
        // splitSize is the size of each part in bytes.
        if (work.splitSize > 0) {
            zip.createSplitZipFile(files, params, true, work.splitSize);
        } else {
            zip.addFiles(files, params);
        }
        // Passing root makes each change of the monitor's file name end one entry and start the
        // next.
        return progress.follow(zip.getProgressMonitor(), root);
    }

    private boolean write7z(UnZipWork work, List<File> files, File root, WorkProgress progress) throws Exception {
        try (SevenZOutputFile out = new SevenZOutputFile(work.Xa)) {
            // Level 0 or below stores the data. Otherwise the LZMA2 preset is the level capped at
            // 9.
            if (work.compressionLevel <= 0) {
                out.setContentCompression(SevenZMethod.COPY);
            } else {
                out.setContentMethods(Collections.singletonList(
                        new SevenZMethodConfiguration(SevenZMethod.LZMA2, new LZMA2Options(Math.min(9, work.compressionLevel)))));
            }
            byte[] buf = new byte[64 * 1024];
            for (File file : files) {
                String name = name(file, root);
                // The 7z entry of a folder has no closing "/".
                SevenZArchiveEntry entry = out.createArchiveEntry(file, file.isDirectory() ? name.substring(0, name.length() - 1) : name);
                out.putArchiveEntry(entry);
                // Folders get an entry but no content or progress events.
                if (file.isFile()) {
                    progress.onFileStart(name);
                    try (InputStream in = new FileInputStream(file)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            // Cancellation is checked once per 64 KiB chunk. Returning here skips
                            // finish, and the try-with-resources still closes the file.
                            if (work.cancelled) {
                                return false;
                            }
                            out.write(buf, 0, n);
                            progress.onWrite(n);
                        }
                    }
                    progress.onFileEnd(name);
                }
                out.closeArchiveEntry();
            }
            // Writes the archive's header data after the last entry.
            out.finish();
        }
        return true;
    }
}
