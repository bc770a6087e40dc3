package storage;

import android.os.Environment;

/**
 * Folders of the app on the primary storage. Callers create them when they need them.
 */
public class AppPaths {
    /** The app's own folder; also holds the marker files of the guides and tutorials. */
    public static final String dataDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Zipper";
    /** Temporary files, e.g. pictures taken or cropped for a shortcut icon. */
    public static final String tempDir = dataDir + "/.temp";
    /** Where archives are extracted to be looked into. */
    public static final String workDir = dataDir + "/.work";
    /** Local copies of files opened from a network share. */
    public static final String SMB_DOWNLOAD_PATH = dataDir + "/SmbDownload";
    /** Pictures of the memo widgets' texts drawn in a custom font. */
    public static final String memoImageDir = dataDir + "/.memoImage";
    /** Files of the built-in web server's pages. */
    public static final String rootDir = dataDir + "/.web";
    /** Zip files made of game worlds. */
    public static final String zipOutputDir = dataDir + "/Zip";
}
