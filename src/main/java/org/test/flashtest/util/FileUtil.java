package org.test.flashtest.util;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import app.filelist.FileItem;
import smbfile.SmbFileItem;
import settings.AppSettings;

/**
 * File names, paths and the app's media-type codes. A code's high nibble is its family: 0x10
 * images, 0x20 documents and packages (32 swf, 33 pdf, 35 apk, 36 html), 0x30 audio, 0x40 video,
 * 0x50 archives (80 zip, 81 jar, 82 rar, 85 alz/egg, 86 7z, 87 tar, 88 gz/bz2/xz, 92 cbr, 93 cbz,
 * 94 epub), 0x60 texts (96/97 for the built-in viewer, the rest for other apps), 113 the first
 * part of a split file, 144 exe, 145 torrent; 0 is unknown.
 */
public class FileUtil {
    private static final HashMap<String, Integer> TYPES = new HashMap<>();

    static {
        put(16, "gif");
        put(17, "jpg", "jpeg", "jpe");
        put(18, "png");
        put(19, "bmp", "wbmp");
        put(20, "tif", "tiff");
        put(21, "svg");
        put(22, "webp");
        put(32, "swf");
        put(33, "pdf");
        put(35, "apk");
        put(36, "html", "htm", "xhtml", "mht");
        put(48, "mp3", "ogg", "wav", "m4a", "flac", "aac", "wma", "mid", "midi", "amr", "opus");
        put(64, "mp4", "avi", "mkv", "3gp", "webm", "mov", "wmv", "flv", "mpg", "mpeg", "m4v", "asf");
        put(80, "zip");
        put(81, "jar");
        put(82, "rar");
        put(85, "alz", "egg");
        put(86, "7z");
        put(87, "tar");
        put(88, "gz", "tgz", "bz2", "xz");
        put(92, "cbr");
        put(93, "cbz");
        put(94, "epub");
        put(96, "txt");
        put(97, "log");
        put(98, "rtf");
        put(99, "hwp");
        put(101, "doc", "docx");
        put(102, "ppt", "pptx");
        put(103, "xls", "xlsx");
        put(113, "001");
        put(144, "exe");
        put(145, "torrent");
    }

    private static void put(int type, String... exts) {
        for (String ext : exts) {
            TYPES.put(ext, type);
        }
    }

    /**
     * The type of an extension (without the dot, any case); when ext is empty it is taken from
     * fileName.
     */
    public static int getMediaTypeFromExtension(String ext, String fileName) {
        if (!StringUtils.isNotNull(ext) && fileName != null) {
            ext = splitNameAndExtension(fileName)[1];
        }
        if (ext == null) {
            return 0;
        }
        Integer type = TYPES.get(ext.toLowerCase());
        return type != null ? type : 0;
    }

    public static int getMediaTypeOfFileName(String fileName) {
        return getMediaTypeFromExtension(splitNameAndExtension(fileName)[1], fileName);
    }

    public static int getMediaTypeOfFile(File file) {
        return getMediaTypeOfFileName(file.getName());
    }

    /**
     * Also appends the file's extension to ext.
     */
    public static int getMediaTypeOfFile(File file, StringBuilder ext) {
        ext.append(getExtension(file));
        return getMediaTypeOfFile(file);
    }

    /**
     * The lower-case extension without the dot, "" when there is none.
     */
    public static String getExtension(File file) {
        return splitNameAndExtension(file.getName())[1].toLowerCase();
    }

    /**
     * {base name, extension without the dot}: "a.tar.gz" gives {"a.tar", "gz"}, ".nomedia" and
     * "README" have no extension.
     */
    public static String[] splitNameAndExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0 || dot == fileName.length() - 1) {
            return new String[]{fileName, ""};
        }
        return new String[]{fileName.substring(0, dot), fileName.substring(dot + 1)};
    }

    public static String[] splitNameAndExtension(File file) {
        return splitNameAndExtension(file.getName());
    }

    /**
     * A base name for which name + dotExt is free in dir: name itself, else "name (2)", "name (3)"...
     */
    public static String getUniqueFileName(String name, String dotExt, File dir) {
        String candidate = name;
        for (int i = 2; new File(dir, candidate + dotExt).exists(); i++) {
            candidate = name + " (" + i + ")";
        }
        return candidate;
    }

    /**
     * A full file name free in dir: "a.txt", else "a (2).txt", "a (3).txt"...
     */
    public static String getUniqueFileName(String fileName, File dir) {
        String[] parts = splitNameAndExtension(fileName);
        String dotExt = parts[1].length() > 0 ? "." + parts[1] : "";
        return getUniqueFileName(parts[0], dotExt, dir) + dotExt;
    }

    public static String getUniqueFolderName(String name, File parent) {
        return getUniqueFileName(name, "", parent);
    }

    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    public static boolean isEqualsFile(File a, File b) {
        return a != null && b != null && getCanonicalPath(a).equals(getCanonicalPath(b));
    }

    public static boolean isEqualsFile(String a, String b) {
        return a != null && b != null && isEqualsFile(new File(a), new File(b));
    }

    public static boolean isEqualsFolder(File a, File b) {
        return isEqualsFile(a, b);
    }

    /**
     * True when the two paths are the same, a lies inside b (as when copying a folder into itself)
     * or a is the folder that holds b (a paste into the item's own folder); a folder higher up is
     * another folder.
     */
    public static boolean isChildOrParentRelation(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String pa = getCanonicalPath(new File(a));
        String pb = getCanonicalPath(new File(b));
        return pa.equals(pb) || pa.startsWith(withSlash(pb)) || pa.equals(new File(pb).getParent());
    }

    public static boolean isChildOrParentRelation(Context context, String a, String b) {
        return isChildOrParentRelation(a, b);
    }

    private static String withSlash(String path) {
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static void createFolderIfNoExist(File folder) {
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The path of the public folder of that type (Downloads, Pictures...) when it exists, else
     * defaultPath.
     */
    public static String getExternalStoragePublicDirectoryEx(String type, String defaultPath) {
        File dir = Environment.getExternalStoragePublicDirectory(type);
        if (dir != null && dir.isDirectory()) {
            return dir.getAbsolutePath();
        }
        return defaultPath;
    }

    /**
     * Fills the texts a file row shows and marks the item as filled (checked): the type code and
     * size of a file, the modification date when withDate is set, and the name to show. In
     * infoMode 1 (full-name rows) a name longer than AppSettings.maxNameLength is cut to it.
     */
    public static void fillItemfoForViewing(Context context, FileItem item, boolean withDate, int infoMode) {
        File f = item.file;
        if (f != null) {
            item.lastModified = f.lastModified();
            if (f.isFile()) {
                if (item.itemCount == 0) {
                    item.itemCount = getMediaTypeOfFile(f);
                }
                item.sizeText = Formatter.formatFileSize(context, f.length());
            }
            item.dateText = withDate && item.lastModified > 0
                    ? DateFormat.format("yyyy-MM-dd HH:mm", item.lastModified).toString() : "";
        }
        int max = AppSettings.getInstance().maxNameLength;
        item.displayName = infoMode == 1 && max > 0 && item.rawName.length() > max
                ? item.rawName.substring(0, max) + "…" : item.rawName;
        item.checked = true;
    }

    /**
     * The same for a remote entry: its type code and extension from the name, and the row's detail
     * line (size of a file, then the date when withDate is set).
     */
    public static void fillItemfoForViewing(Context context, SmbFileItem item, boolean withDate, int infoMode) {
        if (!item.isDirectory) {
            item.extension = splitNameAndExtension(item.name)[1];
            if (item.fileType == 0) {
                item.fileType = getMediaTypeOfFileName(item.name);
            }
        }
        String size = item.isDirectory ? "" : Formatter.formatFileSize(context, item.size);
        item.details = withDate && item.dateText.length() > 0 ? (size.length() > 0 ? size + "  " : "") + item.dateText : size;
        item.infoFilled = true;
    }

    /** Puts a folder's number of entries in rotation (-1 when it cannot be listed) and sizeText. */
    public static void fillItemforFolderChildCount(Context context, FileItem item) {
        String[] names = item.file != null ? item.file.list() : null;
        item.rotation = names != null ? names.length : -1;
        item.sizeText = names != null ? names.length + " Items" : "";
    }
}
