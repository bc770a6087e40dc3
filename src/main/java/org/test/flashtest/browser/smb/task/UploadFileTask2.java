/*
 * Shows a dialog that uploads local files and folders to an SMB location with two progress bars:
 * bytes of the current file, and entries done out of all entries found so far. create stores the
 * files, target and callback, then shows the dialog. onCreate wires the views and starts the inner
 * UploadTask. Its worker fills existingNames from the remote listing, uploads each entry (folders
 * breadth-first through walkDirectory) and publishes {fileSize, bytesDone, totalCount, doneCount}
 * arrays. The shared running flag is the stop signal checked between entries and reads.
 * finishUpload either reports success and dismisses, or cancels the dialog and toasts any error.
 */
package org.test.flashtest.browser.smb.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import app.filelist.FileItem;

import settings.AppSettings;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import smbfile.AccountManager;
import smbfile.SmbFileItem;

public class UploadFileTask2 extends RoundCornerDialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {
    private Context context;
    private ResultCallback resultCallback;

    private TextView infoText1 = null;
    private ProgressBar progressBar1 = null;
    private TextView infoText2 = null;
    private ProgressBar progressBar2 = null;
    private android.widget.Button openButton = null;
    private android.widget.Button cancelButton = null;

    private ArrayList files;
    private SmbFileItem target;

    private volatile boolean running = false;
    private UploadTask uploadTask = null;

    /**
     * Holds lower-cased names listed from the target directory, filled at the start of each run
     * and cleared in the worker's finally block.
     */
    private HashSet existingNames = new HashSet();
    private boolean hasError = false;
    private String errorMessage = "";
    private boolean uploadSucceeded = false;

    public UploadFileTask2(Context ctx) {
        super(ctx);
        setOnCancelListener(this);
        this.context = ctx;
    }

    /**
     * The left-icon feature is requested before show(), because Android requires window features
     * before content is set, which happens in onCreate during show().
     */
    public static UploadFileTask2 create(Context ctx, final String title, final ArrayList files, final SmbFileItem target, final ResultCallback callback) {
        final UploadFileTask2 dialog = new UploadFileTask2(ctx);
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.resultCallback = callback;
        dialog.files = files;
        dialog.target = target;
        dialog.setTitle(title);

        dialog.show();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (running) {
            uploadTask.cancel(true);
            running = false;
        }

        resultCallback.run(null);
    }

    @Override
    public void onClick(View v) {
        // The open button is enabled only after a successful finish, so it reports
        // OPEN_BUTTON=true along with uploadSucceeded.
        if (openButton == v) {
            resultCallback.putExtra("OPEN_BUTTON", Boolean.TRUE);
            resultCallback.run(Boolean.valueOf(uploadSucceeded));
            dismiss();
        }
        if (cancelButton == v) {
            if (running) {
                uploadTask.cancel(true);
                running = false;
            }
            resultCallback.putExtra("OPEN_BUTTON", Boolean.FALSE);
            resultCallback.run(Boolean.valueOf(uploadSucceeded));
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cmd_progressbar_dialog);

        //set title bg
        int themeId = DialogHelper.getIconResId(0);
        boolean lightTheme = ThemeUtil.isUsingLightTheme(getContext());
        themeId = lightTheme ? DialogHelper.getIconResId(2) : themeId;

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, themeId);

        this.infoText1 = (TextView) findViewById(R.id.infotext1);
        this.progressBar1 = (ProgressBar) findViewById(R.id.progress1);
        this.infoText2 = (TextView) findViewById(R.id.infotext2);
        this.progressBar2 = (ProgressBar) findViewById(R.id.progress2);
        this.openButton = (Button) findViewById(R.id.openBtn);
        this.openButton.setOnClickListener(this);
        this.openButton.setEnabled(false);
        this.cancelButton = (Button) findViewById(R.id.cancelBtn);
        this.cancelButton.setOnClickListener(this);

        progressBar1.setMax(100);
        progressBar2.setMax(100);

        // Starting here means the upload begins as soon as the dialog is first created.
        uploadTask = new UploadTask(context);
        running = true;
        uploadTask.startTask(new Void[]{null});
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class UploadTask extends CommonTask<Void, Long, Long> {
        private String currentName;
        private long fileSize;
        private long size;
        private long totalCount;
        private long doneCount;
        /**
         * Defaults to 4 KB. runUpload raises it to 64535 bytes when more than 50 is reported
         * available.
         */
        private int bufferSize = 4 * 1024;
        private byte[] buffer = null;
        private String listedDir = null;
        private HashSet listedNames = new HashSet();

        private String taskTitle;
        private Context context;

        public UploadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns "" when none of 50 candidates is free. For example, "photo.jpg" tries
         * "photo0.jpg" through "photo49.jpg". Because idx must be above 0, ".env" keeps its whole
         * name as the prefix and tries ".env0". Candidates are checked against the given
         * existingKeys set.
         */
        private String getUniqueName(String fileName, HashSet existingKeys) {
            final int newNameMax = 50;

            int idx = fileName.lastIndexOf('.');
            String ext = "";
            String prefix = fileName;
            if (idx > 0 && idx < fileName.length() - 1) {
                ext = fileName.substring(idx + 1);
                prefix = fileName.substring(0, idx);
            }
            String newName = "";
            for (int i = 0; i < newNameMax; i++) {
                newName = prefix + i;
                if (!TextUtils.isEmpty(ext))
                    newName = newName + "." + ext;
                if (!existingKeys.contains(newName.toLowerCase())) {
                    break;
                } else {
                    if (i >= newNameMax - 1)
                        newName = "";
                }
            }
            return newName;
        }

        /**
         * A failed remote listing is only logged, so conflicts then go undetected. Top-level paths
         * that no longer exist still count as done, so the overall counter can reach totalCount.
         */
        private void uploadFiles(int conflictPolicy) throws IOException {
            try {
                String[] childs = target.smbFile.list();
                if (childs != null && childs.length > 0) {
                    for (int j = 0; j < childs.length; j++) {
                        existingNames.add(childs[j].toLowerCase());
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            fileSize = 0;
            size = 0;
            taskTitle = UploadFileTask2.this.context.getString(R.string.upload) + " " + target.path; //$NON-NLS-1$
            totalCount = files.size();
            doneCount = 0;
            publishProgress(new Long[]{fileSize, size, totalCount, doneCount});

            for (int i = 0; i < files.size(); i++) {
                if (false == running) {
                    break;
                }
                File file = ((FileItem) files.get(i)).file;
                if (file.exists()) {
                    uploadEntry(file, target, conflictPolicy);
                } else {
                    doneCount++;
                }
            }

            publishProgress(new Long[]{fileSize, size, totalCount, doneCount});
        }

        /**
         * The two LinkedLists are used as FIFO queues kept in lockstep. Every local directory
         * added to list is paired with its remote path in remotePaths, so each poll returns a
         * matching pair and the tree is walked breadth-first.
         */
        private void walkDirectory(File dir, String remotePath, final FileFilter filter, int conflictPolicy, boolean includeSource, boolean keepStructure) throws IOException {
            LinkedList list = new LinkedList();
            list.add(dir);
            Queue remotePaths = new LinkedList();//for store remote dir
            remotePaths.add(remotePath);

            while (!list.isEmpty()) { //stack pop out
                if (false == running) {
                    break;
                }

                File entity = (File) list.poll();
                remotePath = (String) remotePaths.poll();
                if (null == entity || null == remotePath) {
                    continue;
                }

                SmbFile remoteTarget = new SmbFile(remotePath, AccountManager.getInstance().getAuth());
                String newDirName = "";
                for (int i = remotePath.length() - 1; i >= 0; --i) {
                    if (remotePath.charAt(i) == '/' && i < remotePath.length() - 1) {
                        //found last dir name
                        newDirName = remotePath.substring(i + 1);
                        i = -1;
                    }
                }
                if (!TextUtils.isEmpty(newDirName)) {
                    doneCount++;
                    size = 0;
                    fileSize = 0L;
                    currentName = newDirName;

                    publishProgress(new Long[]{fileSize, size, totalCount, doneCount});

                    if (!remoteTarget.exists()) {
                        remoteTarget.mkdirs();
                    }

                    File[] childs = entity.listFiles();

                    if (childs != null) {
                        // The overall denominator grows as children are discovered, so the second
                        // bar can move backwards while a tree is being walked.
                        totalCount += childs.length;

                        for (File child : childs) {
                            if (false == running) {
                                break;
                            }
                            if (child.isDirectory()) {
                                list.add(child); //stack push
                                // Child remote paths are built by plain concatenation. Only the
                                // top-level folder is ever renamed under policy 2.
                                remotePaths.add(remotePath + "/" + child.getName()); //stack push
                            } else if (child.isFile()) {
                                uploadFile(child, remotePath, conflictPolicy, keepStructure);
                            }
                        }
                    }
                }
            }
        }

        private HashSet namesIn(String remoteDir) {
            if (remoteDir.equals(target.path)) {
                return existingNames;
            }
            if (!remoteDir.equals(listedDir)) {
                listedDir = remoteDir;
                listedNames = new HashSet();
                try {
                    String[] childs = new SmbFile(remoteDir + "/", AccountManager.getInstance().getAuth()).list();
                    if (childs != null) {
                        for (int j = 0; j < childs.length; j++) {
                            listedNames.add(childs[j].toLowerCase());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            return listedNames;
        }

        /**
         * Counts the file as done before copying and resets the byte counters. Both skip paths
         * jump size to fileSize so the file bar shows 100%.
         */
        private void uploadFile(File file, String remoteDir, int conflictPolicy, boolean moveFile) throws IOException {
            doneCount++;
            size = 0;
            fileSize = file.length();
            currentName = file.getName();
            publishProgress(new Long[]{fileSize, size, totalCount, doneCount});

            String fileName = file.getName();
            boolean bExists = false;
            HashSet names = namesIn(remoteDir);
            bExists = names.contains(fileName.toLowerCase());

            // The input stream is opened before the conflict check, so every early return below
            // closes it first.
            InputStream is = new FileInputStream(file);
            OutputStream os = null;
            if (bExists) {
                // 0: skip the existing file, 2: upload under a new name
                if (conflictPolicy == 0) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                    size = fileSize;
                    publishProgress(new Long[]{size, size, totalCount, doneCount});
                    return;
                } else if (2 == conflictPolicy) {
                    String newName = getUniqueName(fileName, names);
                    if (TextUtils.isEmpty(newName)) {//create unique name failed
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                        size = fileSize;
                        publishProgress(new Long[]{size, size, totalCount, doneCount});
                        return;
                    } else {//new name
                        fileName = newName;
                    }
                }
            }

            // Builds the remote path by string concatenation and authenticates with
            // AccountManager's current credentials.
            int bytesRead = 0;

            try {
                SmbFile remoteTarget = new SmbFile(remoteDir + "/" + fileName, AccountManager.getInstance().getAuth());
                os = new SmbFileOutputStream(remoteTarget);
                // running is tested after each read, so a stop happens within one buffer.
                while (-1 != (bytesRead = is.read(buffer)) && running) {
                    os.write(buffer, 0, bytesRead);
                    size += bytesRead;
                    // Publishes after every buffer, which updates the file bar at buffer
                    // granularity.
                    publishProgress(new Long[]{fileSize, size, totalCount, doneCount});
                }
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
                try {
                    os.close();
                } catch (Exception e) {
                }
            }

            // After a stop, size stays below fileSize and no final 100% update is sent.
            if (false == running) {
                return;
            }
            //finished successfully
            size = fileSize;
            publishProgress(new Long[]{fileSize, size, totalCount, doneCount});

        }

        /**
         * A top-level file is uploaded only when targetDir is a folder. A directory keeps
         * its own name unless it clashes and policy 2 finds a free one, and if no name is free the
         * whole folder is skipped.
         */
        public void uploadEntry(File sourceFile, SmbFileItem targetDir, int conflictPolicy) throws IOException {
            if (running) {
                if (sourceFile.isFile()) {
                    boolean includeSource = targetDir.isDirectory;
                    if (includeSource) {
                        uploadFile(sourceFile, targetDir.path, conflictPolicy, false);
                    }
                } else if (sourceFile.isDirectory()) {
                    //make dir
                    String newDirName = sourceFile.getName();
                    if (2 == conflictPolicy && existingNames.contains(newDirName.toLowerCase())) {
                        String newName = getUniqueName(sourceFile.getName(), existingNames);
                        if (TextUtils.isEmpty(newName))//create unique name failed
                            return;
                        newDirName = newName;
                    }
                    String remotePath = targetDir.path + "/" + newDirName; //remotePath is target for upload
                    walkDirectory(sourceFile, remotePath, null, conflictPolicy, false, false);
                }
            }

        }

        /**
         * OutOfMemoryError is caught separately because it is an Error, not an Exception. It
         * triggers a GC request. The finally block empties both the caller's file list and the
         * name set on every outcome.
         */
        protected Long runUpload(Void... path) {
            uploadSucceeded = false;
            try {
                int availMB = DeviceUtil.readAailableRam(context);
                if (availMB > 50) {
                    bufferSize = 64535;
                }
                buffer = new byte[bufferSize];

                int conflictPolicy = AppSettings.getInstance().copyType;
                uploadFiles(conflictPolicy);

                hasError = false;
            } catch (Exception e) {
                hasError = true;
                errorMessage = e.getMessage();
                LogUtil.e(e);
            } catch (OutOfMemoryError error) {
                hasError = true;
                errorMessage = error.getMessage();
                LogUtil.e(error);
                DeviceUtil.SystemGc();
            } finally {
                buffer = null;
                UploadFileTask2.this.files.clear();
                UploadFileTask2.this.existingNames.clear();
            }
            running = false;
            return 0L;
        }

        /**
         * The cancel button is relabelled "close" on both paths. Success requires both no error
         * and no task cancellation.
         */
        protected void finishUpload(Long result) {
            super.onPostExecute(result);
            running = false;

            cancelButton.setText(context.getString(R.string.close_btn));
            if (!hasError && !isCancelled()) {
                uploadSucceeded = true;
                openButton.setEnabled(true);

                resultCallback.run(Boolean.TRUE);
                UploadFileTask2.this.dismiss();
            } else {
                // cancel() fires this dialog's onCancel, so on failure the callback receives null
                // rather than FALSE.
                UploadFileTask2.this.cancel();
                if (hasError)
                    ToastUtil.show(UploadFileTask2.this.getContext(), errorMessage, Toast.LENGTH_SHORT);
            }
        }

        /**
         * For the file bar, progress[0] is the file length and progress[1] the bytes sent, so 512
         * of 2048 shows 25%. The pair (0, 0), as for an empty file, is shown as 100%.
         */
        protected void updateProgress(Long... progress) {
            super.onProgressUpdate(progress);

            //first File progress update
            String info = "";
            if (progress[0] > 0) {
                double percentDone = (double) progress[1] / progress[0] * 100;
                progressBar1.setProgress((int) (percentDone));
                info = String.format("%s (%d)%%", new Object[]{currentName, (int) percentDone});
            } else if (progress[0] == 0 && progress[1] == 0) {
                progressBar1.setProgress((int) (100));
                info = String.format("%s (%d)%%", new Object[]{currentName, (int) 100});
            }
            infoText1.setText(info);

            //second task progress update
            info = "";
            // For the overall bar, progress[3] is entries done and progress[2] the total found, so
            // 3 of 12 shows 25% with the text "title (3/12)".
            if (progress[2] > 0) {
                double percentDone = (double) progress[3] / progress[2] * 100;
                progressBar2.setProgress((int) (percentDone));
                info = String.format("%s (%d/%d)", new Object[]{taskTitle, progress[3], progress[2]});
            }
            infoText2.setText(info);
        }

        @Override
        protected Long doInBackground(Void... params) {
            return runUpload(params);
        }

        @Override
        protected void onCancelled() {
            running = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long result) {
            finishUpload(result);
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            updateProgress(progress);
        }
    }
}
