package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import settings.AppSettings;

/**
 * Copies (mode 1), moves (mode 2) or deletes (mode 3) the given paths off the main thread behind a
 * progress dialog, then hands the callback true when every item was done, false when one failed or
 * the job was cancelled. Copy and move put each item into the target folder; a name already there
 * is skipped, overwritten or given a free name as AppSettings.copyType says (0, 1, 2). The
 * "Open folder" button of a copy or move sets the callback's extra "OPEN_BUTTON", so the browser
 * opens the target folder when the job ends.
 */
public class CmdProgressDialog2 {
    private final Activity activity;
    private final int mode;
    private final String destPath;
    private final ArrayList<String> paths;
    private final ResultCallback callback;
    private volatile boolean cancelled;
    private ProgressDialog dialog;

    private CmdProgressDialog2(Activity activity, int mode, String destPath, ArrayList<String> paths, ResultCallback callback) {
        this.activity = activity;
        this.mode = mode;
        this.destPath = destPath;
        this.paths = new ArrayList<>(paths);
        this.callback = callback;
    }

    public static void show(Activity activity, int mode, String title, String destPath, ArrayList paths, ResultCallback callback) {
        new CmdProgressDialog2(activity, mode, destPath, paths, callback).start(title);
    }

    /**
     * The storage usage screen's form: the listener gets the job's mode and whether it succeeded.
     */
    public static void show(Activity activity, final int mode, String title, String destPath, ArrayList paths, final CmdJobCompleteListener listener) {
        show(activity, mode, title, destPath, paths, new ResultCallback<Boolean>() {
            @Override
            public void run(Boolean ok) {
                CmdJobResult result = new CmdJobResult();
                result.resultType = Boolean.TRUE.equals(ok) ? CmdJobResultType.COMPLETE_NORMAL_SUCCEEDED : CmdJobResultType.COMPLETE_NORMAL_FAILED;
                listener.onComplete(mode, result);
            }
        });
    }

    public interface CmdJobCompleteListener {
        void onComplete(int jobType, CmdJobResult result);
    }

    public enum CmdJobResultType {
        COMPLETE_NORMAL_SUCCEEDED, COMPLETE_NORMAL_FAILED
    }

    public static class CmdJobResult {
        public CmdJobResultType resultType;
        public String errorMessage = "";
    }

    /**
     * The browser's paste of its copy/move bar: the same job.
     */
    public static void startJob(Activity activity, int mode, String title, String destPath, ArrayList paths, ResultCallback callback) {
        show(activity, mode, title, destPath, paths, callback);
    }

    private void start(String title) {
        dialog = ProgressDialogX.createProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(paths.size());
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                cancelled = true;
            }
        });
        if (mode != 3) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.open_folder), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    callback.putExtra("OPEN_BUTTON", Boolean.TRUE);
                }
            });
        }
        dialog.show();
        ProgressJob.run(dialog, "CmdProgressDialog2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return runJob();
            }
        }, callback);
    }

    private boolean runJob() {
        boolean ok = true;
        File dest = new File(destPath);
        for (int i = 0; i < paths.size() && !cancelled; i++) {
            final File src = new File(paths.get(i));
            final int done = i;
            ProgressJob.post(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(src.getName());
                    dialog.setProgress(done);
                }
            });
            try {
                if (mode == 3) {
                    ok &= delete(src);
                } else {
                    ok &= transfer(src, dest, mode == 2, AppSettings.getInstance().copyType);
                }
            } catch (IOException e) {
                LogUtil.e(e);
                ok = false;
            }
        }
        return ok && !cancelled;
    }

    /**
     * Copies or moves src into the folder dest. copyType says what a name already taken in dest
     * gets: 0 skipped, 1 overwritten, 2 a free name. A move is a rename when the file system
     * allows it, else a copy and a delete.
     */
    static boolean transfer(File src, File dest, boolean move, int copyType) throws IOException {
        if (!src.exists()) {
            return false;
        }
        File target = new File(dest, src.getName());
        if (target.exists()) {
            if (copyType == 0) {
                return true;
            } else if (copyType == 2) {
                target = new File(dest, src.isDirectory() ? FileUtil.getUniqueFolderName(src.getName(), dest)
                        : FileUtil.getUniqueFileName(src.getName(), dest));
            } else if (!delete(target)) {
                return false;
            }
        }
        return move ? moveTo(src, target) : copy(src, target);
    }

    /**
     * Renames src to target, or copies it there and deletes it where a rename cannot cross
     * storages.
     */
    public static boolean moveTo(File src, File target) throws IOException {
        return src.renameTo(target) || (copy(src, target) && delete(src));
    }

    private static boolean copy(File src, File target) throws IOException {
        if (src.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                return false;
            }
            boolean ok = true;
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= copy(child, new File(target, child.getName()));
                }
            }
            return ok;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        target.setLastModified(src.lastModified());
        return true;
    }

    public static boolean delete(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
