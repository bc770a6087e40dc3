package filemodel;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A file as the root browser lists it: name, size, date, permissions in the form "drwxr-xr-x",
 * folder or not, and for a symbolic link its target (a link to a folder opens as a folder).
 */
public class FileInfo {
    private final File file;
    public boolean isDirectory;
    public String date;
    public String permissions = "";
    public Bitmap icon;
    private String linkTarget;

    public FileInfo(File file) {
        this.file = file;
        isDirectory = file.isDirectory();
        date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
        Path path = file.toPath();
        try {
            PosixFileAttributes attrs = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (attrs.isSymbolicLink()) {
                linkTarget = Files.readSymbolicLink(path).toString();
            }
            permissions = (linkTarget != null ? "l" : attrs.isDirectory() ? "d" : "-")
                    + PosixFilePermissions.toString(attrs.permissions());
        } catch (Exception e) {
            // a file that vanished or that the app may not read keeps empty permissions
        }
    }

    /** The folder that holds the file. */
    public String getPath() {
        return file.getParent();
    }

    public String getName() {
        return file.getName();
    }

    public long getSize() {
        return file.length();
    }

    public boolean isSymlink() {
        return linkTarget != null;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public File getFile() {
        return file;
    }
}
