package org.test.flashtest.browser.dialog;

import android.app.Activity;

import app.ui.dialog.DialogHelper;
import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Renames several files to one base name with a running number, in their listed order:
 * "trip" makes trip_001.jpg, trip_002.jpg, ... (each keeps its extension). The callback gets true
 * when every file was renamed; nothing happens when the question is cancelled or the name is not
 * valid.
 */
public class BatchFileRenameDialog {
    public static void show(Activity activity, String title, ArrayList<File> files, ResultCallback<Boolean> callback) {
        ask(activity, title, files, true, callback);
    }

    static void ask(Activity activity, String title, final ArrayList<File> files, final boolean keepExtension,
                    final ResultCallback<Boolean> callback) {
        DialogHelper.showInputDialog(activity, title, activity.getString(R.string.msg_enter_new_name), "",
                String.format(activity.getString(R.string.msg_warning_new_name), "/:*?<>|"), new ResultCallback<Object>() {
                    @Override
                    public void run(Object result) {
                        String base = (String) result;
                        if (base != null && Util.isValidFileName(base)) {
                            callback.run(renameAll(files, base, keepExtension));
                        }
                    }
                });
    }

    static boolean renameAll(ArrayList<File> files, String base, boolean keepExtension) {
        boolean ok = true;
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            String ext = keepExtension ? FileUtil.splitNameAndExtension(f.getName())[1] : "";
            String name = String.format(Locale.ROOT, "%s_%03d", base, i + 1) + (ext.length() > 0 ? "." + ext : "");
            File target = new File(f.getParentFile(), name);
            ok &= !target.exists() && f.renameTo(target);
        }
        return ok;
    }
}
