package smbfile;

import android.graphics.Bitmap;
import android.text.format.DateFormat;

import java.util.Date;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.test.flashtest.util.LogUtil;

/**
 * One entry of a remote SMB folder listing: the jcifs file, its URL path (a folder's ends with
 * '/'), its parent's path and the facts the list rows and the transfer tasks read. The selection
 * flag is set by the rows and the pick dialogs.
 */
public class SmbFileItem {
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
}
