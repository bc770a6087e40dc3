package org.test.flashtest.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates, renames and writes files for the browser and the tools. Each call reports success and
 * logs its failure.
 */
public class FileMgr {

    /**
     * Makes an empty file; false when it exists already or cannot be made.
     */
    public static boolean createFile(Context context, File dir, String name) {
        try {
            return new File(dir, name).createNewFile();
        } catch (IOException e) {
            LogUtil.e(e);
            return false;
        }
    }

    /**
     * Makes the folder and any missing parents; false when it exists already or cannot be made.
     */
    public static boolean createFolder(Context context, File parent, String name) {
        return new File(parent, name).mkdirs();
    }

    /**
     * Renames within the same folder. With scanMedia the media store learns of both names, so
     * galleries drop the old one.
     */
    public static boolean rename(Context context, File file, String newName, boolean scanMedia) {
        File target = new File(file.getParentFile(), newName);
        boolean done = file.renameTo(target);
        if (done && scanMedia) {
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{file.getAbsolutePath(), target.getAbsolutePath()}, null, null);
        }
        return done;
    }

    /**
     * A stream that writes the file from its start, its folder made first; null when it cannot
     * be opened.
     */
    public static OutputStream getOutputStreamForFileCopy(Context context, File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            FileUtil.createFolderIfNoExist(parent);
        }
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            LogUtil.e(e);
            return null;
        }
    }

    /**
     * True when a file can be written in the folder; the folder is made if missing and a probe
     * file is written and removed.
     */
    public static boolean canWritableFolder(Context context, File folder) {
        FileUtil.createFolderIfNoExist(folder);
        if (!folder.isDirectory()) {
            return false;
        }
        File probe = new File(folder, ".write_test_" + System.nanoTime());
        try {
            new FileOutputStream(probe).close();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            probe.delete();
        }
    }
}
