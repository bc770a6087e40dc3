package cleanup;

import android.content.Context;

import java.io.File;

import decorder.scapDec.convertFormat.UseFreeImage;
import storage.AppPaths;

/**
 * Empties the folder where archives are extracted to be looked into (AppPaths.workDir).
 */
public class TempFileCleaner {

    public static void cleanup(Context context) {
        File[] files = new File(AppPaths.workDir).listFiles();
        if (files != null) {
            for (File file : files) {
                UseFreeImage.deleteFile(file);
            }
        }
    }
}
