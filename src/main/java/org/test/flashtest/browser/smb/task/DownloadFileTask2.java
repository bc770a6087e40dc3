/*
 * Downloads a list of SMB items, both single files and whole folder trees, into a local target
 * folder on a background CopyTask, inside a dialog with two progress bars. showTask stores the
 * items, target and callback and then calls show(). That triggers onCreate, which binds the views
 * and starts the task. The task reads the conflict mode from AppSettings, copies each item and
 * publishes four-number progress arrays that drive both bars. The dialog and the task share the
 * running, completed, hasError and SAF flags, and running is the only stop signal the copy loops
 * check. The callback receives null on cancel, the completed flag from the buttons, or true after
 * a clean finish.
 */
package org.test.flashtest.browser.smb.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import settings.AppSettings;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

import smbfile.SmbFileItem;

public class DownloadFileTask2 extends RoundCornerDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Raw list whose elements copyAll casts to FileItem. showTask must set it before show(),
     * because onCreate starts copying at once.
     */
    private ArrayList items;
    /**
     * Local destination folder. checkInsideTarget requires every path written to resolve to this
     * folder or to something below it.
     */
    private File targetDir;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private Button openButton = null;
    private Button cancelButton = null;

    private DownloadFileTask2.CopyTask copyTask = null;
    /**
     * Set on the background thread by copyInBackground and read on the UI thread by onCopyFinished
     * to choose between the error path and the success path.
     */
    private boolean hasError = false;
    private String errorMessage = "";

    /**
     * Set true when the background work starts. It is cleared by onCancel, the Cancel button,
     * onCancelled or the end of the work, and each copy loop tests it, so clearing it stops
     * copying at the next buffer or directory entry.
     */
    private volatile boolean running = false;
    private boolean completed = false;
    /**
     * Once set, openOutputStream writes through LollipopFileMgr instead of a FileOutputStream, for
     * every later file too. It is set after a plain write or mkdirs succeeds only through the
     * SD-card route, and cleared when an SAF open fails.
     */
    private boolean usingSafStream = false;
    private boolean permissionRequested = false;
    /**
     * Makes the SAF writability check, and the launch of the permission activity, happen at most
     * once per task in openOutputStream.
     */
    private boolean safPermissionChecked = false;
    private ResultCallback callback;
    private Context dialogContext;

    public DownloadFileTask2(Context context) {
        super(context);
        this.setOnCancelListener(this);
        this.dialogContext = context;
    }

    /**
     * requestFeature is called before show(), because window features must be requested before the
     * content view is set in onCreate.
     */
    public static DownloadFileTask2 showTask(Context c, String title, ArrayList items, File targetDir, ResultCallback callback) {
        final DownloadFileTask2 task = new DownloadFileTask2(c);
        Window window = task.getWindow();
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        task.callback = callback;

        task.items = items;
        task.targetDir = targetDir;
        task.setTitle(title);
        task.show();
        return task;
    }

    /**
     * Runs on back-press and also when onCopyFinished calls cancel() after an error or
     * cancellation. It stops a running task and reports null, which is distinct from the TRUE or
     * FALSE values the buttons pass.
     */
    public void onCancel(DialogInterface dialog) {
        if (running) {
            copyTask.cancel(true);
            running = false;
        }
        callback.run(null);
    }

    @Override
    public void onClick(View v) {
        // Reports the completed flag with OPEN_BUTTON set to TRUE and closes the dialog. The
        // button stays disabled until a successful finish enables it.
        if (openButton == v) {
            callback.putExtra("OPEN_BUTTON", Boolean.TRUE);
            callback.run(completed);
            dismiss();
        }

        // The same button becomes Close once the task finishes (see onCopyFinished). It stops the
        // task only if it is still running, then reports completed with OPEN_BUTTON set to FALSE.
        if (cancelButton == v) {
            if (running) {
                copyTask.cancel(true);
                running = false;
            }
            callback.putExtra("OPEN_BUTTON", Boolean.FALSE);
            callback.run(completed);
            dismiss();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmd_progressbar_dialog);

        // Icon index 0 is used for the dark theme and index 2 for the light theme.
        int bgResId = DialogHelper.getIconResId(0);
        if (ThemeUtil.isUsingLightTheme(getContext())) {
            bgResId = DialogHelper.getIconResId(2);
        }
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, bgResId);

        infoText1 = (TextView) this.findViewById(R.id.infotext1);
        progressBar1 = (ProgressBar) this.findViewById(R.id.progress1);
        infoText2 = (TextView) this.findViewById(R.id.infotext2);
        progressBar2 = (ProgressBar) this.findViewById(R.id.progress2);
        openButton = (Button) this.findViewById(R.id.openBtn);
        openButton.setOnClickListener(this);
        openButton.setEnabled(false);

        cancelButton = (Button) this.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(this);

        // Both bars work in percent, matching the 0 to 100 values computed in onCopyProgress.
        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // The task is created and started here, so copying begins as soon as the dialog is first
        // shown.
        copyTask = new DownloadFileTask2.CopyTask(dialogContext);
        running = true;
        copyTask.startTask(new Void[]{null});
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Background worker. Every progress array it publishes is {currentBytes, copiedBytes,
     * totalItems, copiedItems}, and onCopyProgress derives both bars from those four numbers.
     */
    private class CopyTask extends CommonTask {

        private Context context;
        private String currentName;
        private long currentBytes;
        private long copiedBytes;

        private String progressLabel;
        private long totalItems;
        private long copiedItems;

        /**
         * Starts at 4 KB and is raised in copyInBackground. The byte buffer itself is allocated
         * there and dropped in that method's finally block.
         */
        private int bufferSize = 1024 * 4;
        private byte[] buffer = null;

        public CopyTask(Context _context) {
            context = _context;
        }

        /**
         * Fails before copying if the target is missing, not a folder or unreadable. totalItems
         * starts at the top-level count and grows as walkTree lists folders: for example, 3 items
         * where one is a folder with 5 entries give a total of 3 and later 8. Copying stops
         * between items once running is cleared.
         */
        private void copyAll(int cMode) throws IOException {
            if (!targetDir.exists() || !targetDir.isDirectory() || !targetDir.canRead()) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }

            currentBytes = 0;
            copiedBytes = 0;
            progressLabel = dialogContext.getString(R.string.download) + " " + targetDir.getAbsolutePath();
            totalItems = items.size();
            copiedItems = 0;
            publishProgress(new Long[]{currentBytes, copiedBytes, totalItems, copiedItems});
            if (targetDir.exists() && targetDir.isDirectory()) {
                for (int i = 0; i < items.size(); i++) {
                    if (running) {
                        SmbFileItem item = (SmbFileItem) items.get(i);
                        copyItem(item, targetDir, cMode);
                    } else {
                        break;
                    }
                }
            }

            publishProgress(new Long[]{currentBytes, copiedBytes, totalItems, copiedItems});
        }

        /**
         * Uses the SAF stream if usingSafStream is already set, otherwise a FileOutputStream. If
         * the SAF open fails, the inner catch resets the flag and leaves os null, so this file
         * fails with msg_failed_to_copy and the next file tries a plain stream. A failed plain
         * open is retried only in a second external SD folder: on the first such failure
         * writability is checked once, and if it is missing the permission activity is launched.
         * The exception thrown there is caught and logged, so the file fails; otherwise the file
         * is opened through SAF and the flag is set.
         */
        private OutputStream openOutputStream(Context ctx, File f) throws IOException {
            OutputStream os = null;
            try {
                if (usingSafStream) {
                    try {
                        os = LollipopFileMgr.getOutputStreamForFileCopy(ctx, f.getParentFile(), f.getName());
                    } catch (Exception e) {
                        LogUtil.e(e);
                        usingSafStream = false;
                    }
                } else {
                    os = new FileOutputStream(f);
                }
            } catch (Exception e) {
                if (LollipopFileMgr.isSecondExternalSDFolder(ctx, f.getParentFile().getAbsolutePath())) {
                    try {
                        if (!safPermissionChecked) {
                            safPermissionChecked = true;
                            if (!LollipopFileUtils.isWritableNormalOrSaf(ctx, f.getParentFile())) {
                                LollipopFileMgr.startLollipopFileAct(ctx, f);
                                permissionRequested = true;
                                throw new Exception(ctx.getString(R.string.lollipop_file_write_permission_error));
                            }
                        }
                        os = LollipopFileMgr.getOutputStreamForFileCopy(ctx, f.getParentFile(), f.getName());
                        usingSafStream = true;
                    } catch (Exception e1) {
                        LogUtil.e(e1);
                    }
                }
            }
            if (os == null) {
                throw new IOException(ctx.getString(R.string.msg_failed_to_copy));
            }
            return os;
        }

        /**
         * Compares canonical paths, so ".." segments in remote names are resolved before the
         * check. The trailing separator keeps a sibling such as /sdcard/Down2 from matching a base
         * of /sdcard/Down. An exact match is allowed for the target folder itself.
         */
        private void checkInsideTarget(File f) throws IOException {
            String base = targetDir.getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!path.equals(base) && !path.startsWith(prefix)) {
                throw new IOException(context.getString(R.string.msg_failed_to_copy));
            }
        }

        /**
         * Tries a plain mkdirs first. On failure in a second external SD folder it checks SAF
         * writability and launches the permission activity if needed. The IOException thrown there
         * is caught by the local catch, so ret stays false and msg_failed_to_copy is thrown
         * instead. Outside such a folder a failed mkdirs only returns false, without throwing.
         */
        private boolean makeDirs(Context ctx, File f) throws IOException {
            boolean ret = f.mkdirs();
            if (!ret) {
                if (LollipopFileMgr.isSecondExternalSDFolder(ctx, f.getParentFile().getAbsolutePath())) {
                    try {
                        if (!LollipopFileUtils.isWritableNormalOrSaf(ctx, f.getParentFile())) {
                            LollipopFileMgr.startLollipopFileAct(ctx, f);
                            permissionRequested = true;
                            throw new IOException(ctx.getString(R.string.lollipop_file_write_permission_error));
                        }
                        ret = LollipopFileMgr.mkdir(ctx, f);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    if (!ret) {
                        throw new IOException(ctx.getString(R.string.msg_failed_to_copy));
                    } else {
                        usingSafStream = true;
                    }
                }
            }
            return ret;
        }

        /**
         * Breadth-first copy of a remote folder. queue and pathQueue are always added to and
         * polled together, so each remote folder pairs with its local path. Each folder counts as
         * one item and is created if it is absent. Its listing adds its length to totalItems,
         * subfolders are queued with local paths built under sDir, and files are copied at once.
         */
        private void walkTree(SmbFile tRoot, File parent, FileFilter filter, int conflictMode, boolean isMove, boolean includeSourceFolder) throws IOException {
            LinkedList<SmbFile> queue = new LinkedList<SmbFile>();
            queue.add(tRoot);
            Queue<String> pathQueue = new LinkedList<String>();
            pathQueue.add(parent.getAbsolutePath());
            while (!queue.isEmpty() && running) {
                SmbFile tFile = queue.poll();
                String dir = pathQueue.poll();
                File sDir = null;
                if (tFile != null && dir != null) {
                    sDir = new File(dir);
                    checkInsideTarget(sDir);
                    copiedItems++;
                    copiedBytes = 0;
                    currentBytes = sDir.length();
                    currentName = sDir.getName();
                    publishProgress(new Long[]{currentBytes, copiedBytes, totalItems, copiedItems});

                    if (!sDir.exists()) {
                        makeDirs(context, sDir);
                    }
                    // Each child entry adds one to the item total and one to the done count when
                    // it is processed, so the overall bar stays consistent as the tree unfolds.
                    SmbFile[] files = tFile.listFiles();
                    if (files != null) {
                        totalItems += files.length;
                        for (SmbFile f : files) {
                            if (!running) {
                                break;
                            }
                            if (f.isDirectory()) {
                                queue.add(f);
                                pathQueue.add(sDir.getAbsolutePath() + File.separator + f.getName());
                            } else if (f.isFile()) {
                                File df = new File(sDir, f.getName());
                                copyFile(f, df, conflictMode, includeSourceFolder);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Publishes a start entry for the file, then handles an existing target by conflictMode.
         * Mode 0 skips the file and shows it as complete, mode 2 writes to a unique name in the
         * same folder, and any other value goes on to open the existing path. Bytes are copied one
         * buffer at a time with a progress update after each write, and both streams are closed in
         * finally even if the copy throws.
         */
        private void copyFile(SmbFile src, File tf, int conflictMode, boolean isMove) throws IOException {
            checkInsideTarget(tf);
            copiedItems++;
            copiedBytes = 0;
            currentBytes = src.length();
            currentName = src.getName();
            publishProgress(new Long[]{currentBytes, copiedBytes, totalItems, copiedItems});

            InputStream is = new SmbFileInputStream(src);
            OutputStream os = null;
            try {
                File tfile = tf;
                if (tfile.exists()) {
                    if (conflictMode == 0) {
                        // skip
                        is.close();
                        copiedBytes = currentBytes;
                        // Passing copiedBytes as both of the first two values gives a ratio of 1, so
                        // the item bar shows 100 for the skipped file.
                        publishProgress(new Long[]{copiedBytes, copiedBytes, totalItems, copiedItems});
                        return;
                    } else if (2 == conflictMode) {
                        // rename
                        String newFileName = FileUtil.getUniqueFileName(tfile.getName(), tfile.getParentFile());
                        tfile = new File(tfile.getParentFile(), newFileName);
                    }
                } else {
                    File parent = tfile.getParentFile();
                    if (!parent.exists()) {
                        // 대상 폴더가 없는 경우 폴더 생성
                        makeDirs(context, parent);
                    }
                }
                os = openOutputStream(context, tfile);
                while (true) {
                    int numRead = -1;
                    numRead = is.read(buffer);
                    // Tests running after every read, so a cancel stops the copy within one
                    // buffer.
                    if (numRead == -1 || !running) {
                        break;
                    }
                    os.write(buffer, 0, numRead);
                    copiedBytes += numRead;
                    publishProgress(new Long[]{currentBytes, copiedBytes, totalItems, copiedItems});
                }
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                    }
                }
            }
            // After a cancel it returns without the final 100% update.
            if (!running) {
                return;
            }

            copiedBytes = currentBytes;
            publishProgress(new Long[]{copiedBytes, copiedBytes, totalItems, copiedItems});
        }

        /**
         * A file item is copied into dst when dst is a folder, which is always the case when
         * called from copyAll; otherwise it is copied to dst itself. A folder item becomes a
         * subfolder of dst with the remote name, or with a unique name under mode 2. Under other
         * modes an existing folder is merged into, and each file inside follows the conflict mode
         * on its own.
         */
        public void copyItem(SmbFileItem copyItem, File dst, int cMode) throws IOException {
            if (!running) {
                return;
            }

            if (!copyItem.isDirectory) {
                if (dst.isDirectory()) {
                    File df = new File(dst, copyItem.name);
                    copyFile(copyItem.smbFile, df, cMode, false);
                } else {
                    // file을 file명으로 복사하는 경우??
                    copyFile(copyItem.smbFile, dst, cMode, false);
                }
            } else {
                String newDstPath = copyItem.name;
                if (2 == cMode) {
                    newDstPath = FileUtil.getUniqueFolderName(newDstPath, dst);
                }
                File newDstFile = new File(dst, newDstPath);
                walkTree(copyItem.smbFile, newDstFile, null, cMode, false, false);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return copyInBackground((Void[]) params);
        }

        /**
         * running is set before the task starts, because every loop stops as soon as it is false.
         * OutOfMemoryError needs its own catch because it is an Error, not an Exception. The
         * return value is always 0.
         */
        protected Long copyInBackground(Void... params) {
            completed = false;
            try {
                // The buffer size becomes 64535 only when readAailableRam reports more than 50.
                if (DeviceUtil.readAailableRam(context) > 50) {
                    bufferSize = 64535;
                }
                buffer = new byte[bufferSize];
                int conflictMode = AppSettings.getInstance().copyType;
                copyAll(conflictMode);
                hasError = false;
            } catch (Exception e) {
                hasError = true;
                errorMessage = e.getMessage();
                LogUtil.e(e);
            } catch (OutOfMemoryError e) {
                hasError = true;
                errorMessage = e.getMessage();
                LogUtil.e(e);
                DeviceUtil.SystemGc();
            } finally {
                buffer = null;
            }
            running = false;

            return 0l;
        }

        /**
         * Runs on the UI thread through onPostExecute. After an error or a cancellation it cancels
         * the dialog, which makes onCancel report null, and it shows any error text in a toast. On
         * success it sets completed, reports true and closes the dialog.
         */
        protected void onCopyFinished(Long result) {
            super.onPostExecute(result);
            running = false;
            cancelButton.setText(context.getString(R.string.close_btn));
            if (hasError || this.isCancelled()) {
                DownloadFileTask2.this.cancel();
                if (hasError) {
                    ToastUtil.show(getContext(), errorMessage, Toast.LENGTH_SHORT);
                }
            } else {
                completed = true;
                openButton.setEnabled(true);
                callback.run(true);
                dismiss();
            }
        }

        /**
         * The item bar shows values[1] divided by values[0] as a percent: 2048 of 8192 bytes gives
         * 25, shown as "name (25)%". When both values are zero the source is an empty file, shown
         * as 100. The overall bar shows copiedItems over totalItems, truncated: 3 of 8 gives 37,
         * and the text reads label (3/8).
         */
        protected void onCopyProgress(Long... values) {
            super.onProgressUpdate(values);

            String itemInfoMsg = "";
            if (values[0] > 0) {
                double pp = (double) values[1] / (double) values[0] * 100;
                progressBar1.setProgress((int) pp);
                itemInfoMsg = String.format("%s (%d)%%", currentName, (int) pp);
            } else if (values[0] == 0 && values[1] == 0) {
                //src file은 존재하는데 0바이트인 경우 values[] {0,0,xx,xx}가
                //넘어옴 ==> 에러라 생각하지 않고 progressbar 100%
                progressBar1.setProgress((int) 100);
                itemInfoMsg = String.format("%s (%d)%%", currentName, (int) 100);
            }
            infoText1.setText(itemInfoMsg);

            String commmulativeMsg = "";
            if (values[2] > 0) {
                double pp = (double) values[3] / (double) values[2] * 100;
                progressBar2.setProgress((int) pp);

                commmulativeMsg = String.format("%s (%d/%d)",
                        progressLabel,
                        values[3], values[2]);
            }
            infoText2.setText(commmulativeMsg);
        }

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            onCopyFinished((Long) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onCopyProgress((Long[]) values);
        }

    }
}
