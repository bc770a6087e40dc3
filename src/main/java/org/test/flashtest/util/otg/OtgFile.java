/*
 * A file or folder on a USB (OTG) drive, reached through its SAF document Uri. Its path is the
 * drive path (/storage/VOLUME/...), so it can stand wherever a File is shown; size, dates,
 * listing and deletion go through the document.
 */
package org.test.flashtest.util.otg;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class OtgFile extends File {
    private final Context context;
    private final Uri uri;
    private final boolean directory;
    private DocumentFile document;

    public OtgFile(Context context, Uri uri, boolean directory, String name) {
        super(pathOf(uri, name));
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.directory = directory;
    }

    /**
     * "/storage/VOLUME/dir" for a document id "VOLUME:dir" ("primary" is the internal storage).
     */
    private static String pathOf(Uri uri, String name) {
        String id = null;
        try {
            id = DocumentsContract.getDocumentId(uri);
        } catch (Exception e) {
            try {
                id = DocumentsContract.getTreeDocumentId(uri);
            } catch (Exception ignored) {
            }
        }
        if (id == null || id.indexOf(':') < 0) {
            return "/storage/" + name;
        }
        int colon = id.indexOf(':');
        String volume = id.substring(0, colon);
        String rel = id.substring(colon + 1);
        String root = "primary".equals(volume) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + volume;
        return rel.isEmpty() ? root : root + "/" + rel;
    }

    private DocumentFile document() {
        if (document == null) {
            document = DocumentFile.fromTreeUri(context, uri);
        }
        return document;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Where a copy of this file is kept on the device's own storage, so that other apps can open
     * it.
     */
    public String getCopyedFilePathOnSD() {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(new File(base, "otg"), getAbsolutePath()).getAbsolutePath();
    }

    /**
     * Drops the cached document; it is looked up again when needed.
     */
    public void release() {
        document = null;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean isFile() {
        return !directory;
    }

    @Override
    public boolean exists() {
        DocumentFile doc = document();
        return doc != null && doc.exists();
    }

    @Override
    public boolean canRead() {
        DocumentFile doc = document();
        return doc != null && doc.canRead();
    }

    @Override
    public boolean canWrite() {
        DocumentFile doc = document();
        return doc != null && doc.canWrite();
    }

    @Override
    public long length() {
        DocumentFile doc = document();
        return doc == null ? 0 : doc.length();
    }

    @Override
    public long lastModified() {
        DocumentFile doc = document();
        return doc == null ? 0 : doc.lastModified();
    }

    @Override
    public boolean delete() {
        DocumentFile doc = document();
        return doc != null && doc.delete();
    }

    /**
     * The parent folder on the drive when the granted tree reaches it, else the plain parent.
     */
    @Override
    public File getParentFile() {
        File parent = super.getParentFile();
        if (parent == null) {
            return null;
        }
        DocumentFile doc = OTGFileUtils.getDocumentFolder(context, parent);
        return doc == null ? parent : new OtgFile(context, doc.getUri(), true, parent.getName());
    }

    @Override
    public File[] listFiles() {
        return listFiles((FileFilter) null);
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        DocumentFile doc = document();
        if (doc == null || !directory) {
            return null;
        }
        ArrayList<File> files = new ArrayList<>();
        for (DocumentFile child : doc.listFiles()) {
            OtgFile f = new OtgFile(context, child.getUri(), child.isDirectory(), child.getName());
            f.document = child;
            if (filter == null || filter.accept(f)) {
                files.add(f);
            }
        }
        return files.toArray(new File[0]);
    }
}
