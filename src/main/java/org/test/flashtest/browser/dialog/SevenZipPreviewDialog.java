/*
 * Builds one text line per archive entry through ArchivePreview.line from its name, size and
 * folder flag, in the order the library yields them. show wraps list in a Callable and hands it,
 * with the callback, to ArchivePreview.show. list opens each archive in try-with-resources, so the
 * archive is closed on error too, and it lets exceptions out to its caller.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;

import callback.ResultCallback;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.test.flashtest.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lists the entries of an archive of any type the app reads: 7z (86), rar and cbr (82, 92),
 * tar (87), a compressed single file (88, its one entry), and zip-like files (zip, jar, apk, cbz,
 * epub, ...) whose names are read in the given encoding. The callback gets whether the archive
 * could be read.
 */
public class SevenZipPreviewDialog {
    public static void show(Activity activity, String title, final File file, final int type, final String encoding, ResultCallback callback) {
        ArchivePreview.show(activity, title, new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return list(file, type, encoding);
            }
        }, callback);
    }

    /**
     * Any type code not matched by the tests below, including unknown ones, falls to the zip
     * branch.
     */
    static List<String> list(File file, int type, String encoding) throws Exception {
        List<String> lines = new ArrayList<>();
        if (type == 86) {
            try (SevenZFile sevenZ = SevenZFile.builder().setFile(file).get()) {
                for (SevenZArchiveEntry e : sevenZ.getEntries()) {
                    lines.add(ArchivePreview.line(e.getName(), e.getSize(), e.isDirectory()));
                }
            }
        } else if (type == 82 || type == 92) {
            try (Archive rar = new Archive(file)) {
                for (FileHeader h : rar.getFileHeaders()) {
                    // junrar's file headers give each entry's name, its full unpacked size and its
                    // folder flag.
                    lines.add(ArchivePreview.line(h.getFileName(), h.getFullUnpackSize(), h.isDirectory()));
                }
            }
        } else if (type == 87) {
            // The TAR format is named here rather than detected, so a file in another format
            // throws instead of being listed.
            try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                 ArchiveInputStream<?> tar = new ArchiveStreamFactory().createArchiveInputStream(ArchiveStreamFactory.TAR, in)) {
                ArchiveEntry e;
                while ((e = tar.getNextEntry()) != null) {
                    lines.add(ArchivePreview.line(e.getName(), e.getSize(), e.isDirectory()));
                }
            }
        } else if (type == 88) {
            // The one-argument createCompressorInputStream detects the compressor from the
            // stream's signature, which needs mark support, hence the BufferedInputStream. An
            // unknown format throws.
            try (InputStream in = new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                long size = 0;
                byte[] buf = new byte[64 * 1024];
                int n;
                // The whole stream is decompressed just to count its bytes, because the size shown
                // is the uncompressed one; read returns -1 at the end.
                while ((n = in.read(buf)) > 0) {
                    size += n;
                }
                String name = file.getName();
                // The entry is named after the file minus its last extension: backup.tar.gz gives
                // backup.tar, and a name with no dot stays as it is.
                lines.add(ArchivePreview.line(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, size, false));
            }
        } else {
            ZipFile.Builder builder = ZipFile.builder().setFile(file);
            // The charset is set only when StringUtils.isNotNull accepts encoding; otherwise the
            // builder's default decodes the names.
            if (StringUtils.isNotNull(encoding)) {
                builder.setCharset(encoding);
            }
            try (ZipFile zip = builder.get()) {
                // Collections.list turns the entries' Enumeration into a list for the for-each
                // loop.
                for (ZipArchiveEntry e : Collections.list(zip.getEntries())) {
                    lines.add(ArchivePreview.line(e.getName(), e.getSize(), e.isDirectory()));
                }
            }
        }
        return lines;
    }
}
