/*
 * One row of the zip preview: an archive entry seen from the folder being listed, or the ".." row
 * that leads back to parentPath. name and path keep the entry's full name, which is also the path
 * the entry is extracted to below the target folder.
 */
package archive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;

public class ZipItem {
    public boolean isDirectory;
    public boolean checked;
    public String path;
    public String parentPath;
    public String name;
    public String info;
    public long size;
    public ZipEntry entry;

    public ZipItem(ZipEntry entry, String curPath) {
        this.entry = entry;
        this.isDirectory = entry.isDirectory();
        this.path = entry.getName();
        this.parentPath = curPath;
        this.name = entry.getName();
        this.size = entry.getSize();
        this.info = entry.getTime() > 0
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(entry.getTime())) : "";
    }

    public ZipItem(boolean isDirectory, String path, String parentPath) {
        this.isDirectory = isDirectory;
        this.path = path;
        this.parentPath = parentPath;
        this.name = path;
        this.info = "";
    }
}
