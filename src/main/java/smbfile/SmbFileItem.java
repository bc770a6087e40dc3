package smbfile;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Date;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.test.flashtest.util.LogUtil;

/**
 * One entry of a remote SMB folder listing: the jcifs file, its URL path (a folder's ends with
 * '/'), its parent's path and the facts the list rows and the transfer tasks read. The selection
 * flag is set by the rows and the pick dialogs.
 */
public class SmbFileItem implements Cloneable {
    public SmbFile smbFile;
    public String name;
    /** Full smb:// URL of the entry. */
    public String path;
    /** Full smb:// URL of the folder that holds the entry. */
    public String parentPath;
    public boolean isDirectory;
    public long size;
    public String dateText = "";
    public boolean canRead = true;
    public boolean canWrite = true;
    /** Archive or media type code of the name, 0 when unknown. */
    public int fileType;
    public boolean selected;
    public Bitmap thumbnail;
    public String hash;
    /** Row state of the remote pane: its index, order, the text filled for the row and its look. */
    public int position;
    public int order;
    public boolean infoFilled;
    public String details;
    public String extension;
    public boolean highlighted;
    public boolean grayed;
    public boolean emphasized;
    public boolean checkHidden;
    public Drawable apkIcon;
    /** The row icon waiting for this item's thumbnail. */
    public WeakReference<ImageView> iconRef;
    /** Local copy of the file once downloaded to open it. */
    public String localPath;

    /**
     * An entry at the URL path on the server of root (whose sign-in it uses), as the remote pane
     * builds its root, parent and ".." folders; kind 2 is a folder. Reads nothing from the server.
     */
    public SmbFileItem(SmbFile root, String path, int kind, int fileType, boolean home, String name)
            throws MalformedURLException {
        smbFile = new SmbFile(path, (NtlmPasswordAuthentication) root.getPrincipal());
        this.path = smbFile.getPath();
        parentPath = smbFile.getParent();
        isDirectory = kind == 2;
        this.fileType = fileType;
        this.name = name;
    }

    public SmbFileItem(SmbFile root, String path, int kind, int fileType, boolean home, String remotePath, String name)
            throws MalformedURLException {
        this(root, path, kind, fileType, home, name);
    }

    /**
     * Reads the entry's kind, size, time and rights from the server.
     */
    public SmbFileItem(SmbFile f) {
        smbFile = f;
        path = f.getPath();
        parentPath = f.getParent();
        name = f.getName();
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        try {
            isDirectory = f.isDirectory();
            if (!isDirectory) {
                size = f.length();
            }
            long time = f.lastModified();
            if (time > 0) {
                dateText = DateFormat.format("yyyy-MM-dd HH:mm", new Date(time)).toString();
            }
            canRead = f.canRead();
            canWrite = f.canWrite();
        } catch (SmbException e) {
            LogUtil.e(e);
        }
    }

    /** Two items are the same entry when their URL paths are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof SmbFileItem && path != null && path.equals(((SmbFileItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
