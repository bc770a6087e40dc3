/*
 * Mutable holder for one entry in a file list: the File, its display strings, selection and
 * load-state flags, and cached thumbnail and icon references. One constructor derives path and
 * names from the File. The other takes the name, depth, child count and loaded flag directly and
 * leaves path empty. release2 drops the cached images and releases an OtgFile.
 */
package app.filelist;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import org.test.flashtest.util.otg.OtgFile;

public class FileItem {
    public File file;
    public boolean checked = false;
    public String sizeText = "";
    public String dateText = "";
    public long lastModified = 0;
    public String path = "";
    public String rawName = "";
    public String displayName = "";
    public String parentPath = "";
    public String summary = "";
    public int itemCount = 0;
    public int depth = 0;
    public BitmapDrawable drawable;
    public Bitmap thumbnail;
    public SoftReference thumbnailRef;
    public int rotation = -1;
    public WeakReference iconRef;
    public boolean loaded = false;
    public boolean loading = false;
    public boolean failed = false;
    public boolean cancelled = false;
    public boolean marked = false;
    public boolean isNew = false;
    public int orderIndex = -1;
    public int index;

    /**
     * Clears each reference object before nulling it, so a cached bitmap or icon is no longer
     * reachable through this item. file itself is kept.
     */
    public void release2() {
        if (file != null && file instanceof OtgFile) {
            ((OtgFile) file).release();
        }
        thumbnail = null;
        if (thumbnailRef != null) {
            thumbnailRef.clear();
        }

        thumbnailRef = null;

        if (iconRef != null) {
            iconRef.clear();
        }
        iconRef = null;
        drawable = null;
    }

    /**
     * file must be non-null, since getAbsolutePath is called on it at once; displayName starts
     * equal to rawName.
     */
    public FileItem(File file) {
        this.file = file;
        this.path = file.getAbsolutePath();
        this.rawName = file.getName();
        this.displayName = rawName;
    }

    /**
     * file is stored but never dereferenced here, so path and parentPath stay empty strings.
     */
    public FileItem(File file, int depth, int itemCount, boolean loaded, String name) {
        this.file = file;
        this.depth = depth;
        this.itemCount = itemCount;
        this.loaded = loaded;
        this.rawName = name;
        this.displayName = name;
    }
}
