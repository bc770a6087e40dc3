package storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.test.flashtest.util.LogUtil;

import settings.AppSettings;

/**
 * The storage volumes of the device and their sizes. A scan fills AppSettings.storageDirs with
 * the root of the primary storage followed by the SD cards, and AppSettings.usbPaths with the
 * roots of the USB drives. Sizes are in bytes, -1 when they cannot be read.
 */
public class StorageUtil {
    private static boolean prepared = false;

    /**
     * Scans the volumes once, the first time the lists are needed.
     */
    public static synchronized void prepare() {
        if (!prepared) {
            refreshStorages();
        }
    }

    /**
     * Scans the storages and the USB drives again, e.g. after a card or drive was mounted.
     */
    public static synchronized void refreshStorages() {
        scan(true);
    }

    /**
     * Scans the primary storage and the SD cards again, keeping the USB list as it is.
     */
    public static synchronized void scanBasic() {
        scan(false);
    }

    private static void scan(boolean withUsb) {
        File primary = Environment.getExternalStorageDirectory();
        ArrayList<File> storages = new ArrayList<File>();
        ArrayList<File> usbs = new ArrayList<File>();
        storages.add(primary);

        Context context = AppSettings.appContext();
        if (context != null) {
            try {
                File[] dirs = context.getExternalFilesDirs(null);
                for (File dir : dirs) {
                    if (dir == null) {
                        continue;
                    }
                    // An app folder is <root>/Android/data/<package>/files.
                    String path = dir.getAbsolutePath();
                    int index = path.indexOf("/Android/data/");
                    File root = index > 0 ? new File(path.substring(0, index)) : dir;
                    if (root.getAbsolutePath().equals(primary.getAbsolutePath())) {
                        continue;
                    }
                    if (isUsbDrive(context, root)) {
                        usbs.add(root);
                    } else {
                        storages.add(root);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        AppSettings.storageDirs.clear();
        AppSettings.storageDirs.addAll(storages);
        if (withUsb) {
            AppSettings.usbPaths.clear();
            AppSettings.usbPaths.addAll(usbs);
        }
        prepared = true;
    }

    private static boolean isUsbDrive(Context context, File root) {
        String text = root.getAbsolutePath();
        if (Build.VERSION.SDK_INT >= 24) {
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = sm == null ? null : sm.getStorageVolume(root);
            if (volume != null) {
                text += " " + volume.getDescription(context);
            }
        }
        return text.toLowerCase(Locale.ENGLISH).contains("usb");
    }

    public static long getTotalSpace(File path) {
        try {
            if (path == null || !path.exists()) {
                return -1;
            }
            StatFs stat = new StatFs(path.getAbsolutePath());
            return stat.getBlockCountLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    public static long getFreeSpace(File path) {
        try {
            if (path == null || !path.exists()) {
                return -1;
            }
            StatFs stat = new StatFs(path.getAbsolutePath());
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception e) {
            LogUtil.e(e);
            return -1;
        }
    }

    public static long getPrimaryTotalSize() {
        return getTotalSpace(Environment.getExternalStorageDirectory());
    }

    public static long getPrimaryAvailableSize() {
        return getFreeSpace(Environment.getExternalStorageDirectory());
    }

    /** Size of the internal data partition, where apps keep their own files. */
    public static long getDataTotalSize() {
        return getTotalSpace(Environment.getDataDirectory());
    }

    public static long getDataAvailableSize() {
        return getFreeSpace(Environment.getDataDirectory());
    }

    /**
     * Root paths of the storages, the primary storage first; with onlyAvailable, only those that
     * can be read now.
     */
    public static List<String> getStoragePaths(boolean onlyAvailable) {
        prepare();
        ArrayList<String> paths = new ArrayList<String>();
        for (File dir : new ArrayList<File>(AppSettings.storageDirs)) {
            if (!onlyAvailable || (dir.isDirectory() && dir.canRead())) {
                paths.add(dir.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Root paths of the storages other than the primary one (the SD cards).
     */
    public static List<String> externalStorages() {
        prepare();
        ArrayList<String> paths = new ArrayList<String>();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (File dir : new ArrayList<File>(AppSettings.storageDirs)) {
            if (!dir.getAbsolutePath().equals(primary)) {
                paths.add(dir.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Root of the first SD card, or null when there is none.
     */
    public static String getSecondaryStorageRoot() {
        List<String> paths = externalStorages();
        return paths.isEmpty() ? null : paths.get(0);
    }

    public static boolean isOnPrimaryStorage(File file) {
        return isInside(file, Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static boolean isOnSecondaryStorage(File file) {
        for (String root : externalStorages()) {
            if (isInside(file, root)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isInside(File file, String root) {
        if (file == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        return path.equals(root) || path.startsWith(root + "/");
    }
}
