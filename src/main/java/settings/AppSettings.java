package settings;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

import prefs.PrefUtil;

/**
 * The app's settings, one object for every screen. Settings that the screens save through
 * PrefUtil are loaded from it when the object is first asked for; the others keep their
 * defaults. The storage lists are filled by StorageUtil.
 */
public class AppSettings {
    /** Set when the user leaves the app; every resuming screen then finishes. */
    public static final AtomicBoolean exitRequested = new AtomicBoolean(false);
    /** Root folders of the mounted storages: the primary storage and the SD cards. */
    public static final Vector<File> storageDirs = new Vector<File>();
    /** Root folders of the mounted USB (OTG) drives. */
    public static final Vector<File> usbPaths = new Vector<File>();
    public static final Vector<File> favoriteFolders = new Vector<File>();
    public static final Vector<File> historyFolders = new Vector<File>();
    /** Last known total size of a storage, for folders whose size cannot be read. */
    public static long cachedTotalSpace = 0;
    /** Whether archives other than zip (7z, jar) can be created. */
    public static boolean supportArchiveType = true;

    private static AppSettings instance;

    /** 0 opens the start page, 1 the file browser at startPath. */
    public int startMode = 0;
    public String startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /** 1 black, 2 light, 3 light with the storage panel. */
    public int themeType = 2;
    public boolean showExtraMenus = true;
    /** -1 until read from preferences by the start page. */
    public int dcimFolderChoice = -1;
    public int downloadFolderChoice = -1;
    public boolean transportMsgChecked = false;
    public boolean rootBrowserMsgChecked = false;

    /** What a copy or move does with an existing target: 0 skip, 1 overwrite, 2 rename. */
    public int copyType = 0;
    /** 0 asks whether to copy to the clipboard or to a folder, 2 uses the clipboard, else a folder. */
    public int copyMoveMode = 0;
    public boolean dragAndDrop = false;
    /** 0 the usual rows, 1 rows with the full file name. */
    public int fileInfoMode = 0;
    /** Longer names are cut in full-name rows; 0 keeps them whole. */
    public int maxNameLength = 0;
    /** Whether names starting with '.' are listed. */
    public boolean cachedPrefFlag = false;
    /** 0 list, else grid. */
    public int viewMode = 0;
    /** 1 closes the browser on a second back press within two seconds. */
    public int backKeyMode = 1;
    public int activeScreen = 0;
    /** Filter match: 0 starts with, 1 contains, 2 ends with. */
    public int filterMatchMode = 1;
    public boolean showImageTransition = true;
    /** Code files open in the app's viewer after an encoding check, else in another app. */
    public boolean useCodeViewer = true;

    /** Whether archives open in the app (unzip and preview) rather than in another app. */
    public boolean zipPreviewEnabled = true;
    /** Charset of the file names in zip archives, for reading and writing. */
    public String zipCharset = "UTF-8";
    /** "zip", "7zip" or "jar". */
    public String archiveType = "zip";
    /** -1 default, 0 to 9. */
    public int zipCompressLevel = -1;
    public int sevenZipCompressLevel = 3;
    public boolean allowDuplicatedFileAdd = false;
    public boolean showPassword = false;
    public String password = "";
    public boolean showUnzipGuide = true;
    public boolean zipGuideShown = false;
    public boolean fileMoveGuideShown = false;

    public boolean isKorean = "ko".equals(Locale.getDefault().getLanguage());
    public boolean showGameTalk = false;
    public boolean autoMoveLastPos = true;
    /** Sort of the storage usage screen: 1 size, 2 count, ... and its direction. */
    public int sortType = 1;
    public boolean sortAscending = false;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            Context context = appContext();
            if (context != null) {
                instance.load(context);
            }
        }
        return instance;
    }

    /**
     * The running application, for code that has no Context at hand.
     */
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    private void load(Context context) {
        transportMsgChecked = PrefUtil.getBoolean(context, "pref_checked_msg_transport_act", transportMsgChecked);
        rootBrowserMsgChecked = PrefUtil.getBoolean(context, "pref_checked_msg_root_browser", rootBrowserMsgChecked);
        copyType = PrefUtil.getInt(context, "sel_file_browser_copytype_key", copyType);
        zipCharset = PrefUtil.getString(context, PrefUtil.ZIP_CHARSET_KEY, zipCharset);
        archiveType = PrefUtil.getString(context, "pref_archive_type", archiveType);
        try {
            zipCompressLevel = Integer.parseInt(PrefUtil.getString(context, "pref_compress_level_key", String.valueOf(zipCompressLevel)));
        } catch (NumberFormatException e) {
            LogUtil.e(e);
        }
        showPassword = PrefUtil.getBoolean(context, "pref_show_password_key", showPassword);
        zipGuideShown = PrefUtil.getBoolean(context, "pref_shown_zip_user_guide_key", zipGuideShown);
        fileMoveGuideShown = PrefUtil.getBoolean(context, "pref_shown_file_move_user_guide_key", fileMoveGuideShown);
    }
}
