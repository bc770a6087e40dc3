/*
 * Runs in the background to copy a list of local files into one remote SMB directory, drives a
 * progress dialog's percentage, and reports the outcome to a callback. doInBackground sizes one
 * shared buffer from available RAM and collects the lower-cased names already in the remote
 * directory. It then calls uploadFile for each regular file in list order and stops at the first
 * failure. uploadFile applies the app-wide conflict policy against that name set before streaming
 * bytes. The cancelled flag is checked between files and between buffer reads, and errorMessage
 * carries failure text from the worker to onPostExecute.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import app.filelist.FileItem;

import callback.ResultCallback;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import smbclient.SmbFileItem;

@Deprecated
public class UploadFileTask extends CommonTask<Void, Long, Boolean> {

    private Activity activity;
    private SmbFileItem target;
    private ArrayList items;
    private ProgressDialog progressDialog;

    private ResultCallback callback;
    private boolean cancelled = false;
    private long totalCount = 0;
    private String errorMessage;

    /**
     * Returns true when the file was copied or deliberately skipped, and false when opening or
     * streaming threw. The lookup is case-insensitive because existingKeys only ever holds
     * lower-cased names.
     */
    private boolean uploadFile(SmbFileItem targetRemoteFile, File file, byte[] buf, HashSet existingKeys) {
        OutputStream os = null;
        InputStream is = null;
        boolean ok = false;

        int conflictPolicy = AppSettings.getInstance().copyType;
        String fileName = file.getName();
        if (existingKeys.contains(fileName.toLowerCase())) {
            // 0: skip the existing file, 2: upload under a new name
            if (conflictPolicy == 0) {
                ok = true;
                return ok;
            } else if (2 == conflictPolicy) {
                final int newNameMax = 100;

                // Splits off the extension, so "report.txt" tries "report0.txt", "report1.txt" and
                // so on. "a." keeps its whole name and tries "a.0", while ".cfg" becomes "0.cfg".
                int idx = fileName.lastIndexOf('.');
                String ext = "";
                if (idx >= 0 && idx < fileName.length() - 1) {
                    ext = fileName.substring(idx + 1);
                    fileName = fileName.substring(0, idx);
                }
                String newName = "";
                for (int i = 0; i < newNameMax; i++) {
                    newName = fileName + i;
                    if (!TextUtils.isEmpty(ext))
                        newName = newName + "." + ext;
                    if (!existingKeys.contains(newName.toLowerCase())) {
                        fileName = newName;
                        break;
                    } else {
                        // When all 100 candidate names are taken, the file is skipped but still
                        // counts as success, so the loop in doInBackground carries on.
                        if (i >= newNameMax - 1) {
                            ok = true;
                            return ok;
                        }
                    }
                }
            }
        }

        try {
            // The name is resolved inside the target's remoteDir, so a renamed file lands beside
            // the conflicting one.
            SmbFile remote = new SmbFile(targetRemoteFile.remoteDir, fileName);
            is = new FileInputStream(file);
            os = new SmbFileOutputStream(remote);

            int len;
            while ((len = is.read(buf)) != -1) {
                // Checking per read lets a cancel take effect within one buffer rather than after
                // the whole file.
                if (cancelled)
                    break;
                os.write(buf, 0, len);
            }
            ok = true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } finally {
            // Each stream is closed in its own try, so a failing close on one still lets the other
            // close.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        if (!cancelled && TextUtils.isEmpty(errorMessage))
            errorMessage = activity.getString(R.string.error_file_uploading); //$NON-NLS-1$
        return ok;
    }

    private void showToast(final String toast) {
        ToastUtil.show(activity, toast, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ok = false;
        try {
            errorMessage = ""; //$NON-NLS-1$
            if (!cancelled) {
                int availMB = DeviceUtil.readAailableRam(activity);
                // Uses a 4096-byte buffer when more than 50 is reported available, and 2048
                // otherwise. The one buffer is reused for every file.
                int BUF_SIZE = availMB > 50 ? 4096 : 2048;
                byte[] buf = new byte[BUF_SIZE];

                totalCount = items.size();
                // Publishes zero first so the dialog starts at 0% before any file is touched.
                publishProgress(new Long[]{0l, totalCount});

                // Read once for the whole run. If listing fails, the set stays empty and every
                // file is written under its own name.
                HashSet existingKeys = new HashSet();
                try {
                    String[] childs = target.remoteDir.list();
                    if (childs != null && childs.length > 0) {
                        for (int j = 0; j < childs.length; j++) {
                            existingKeys.add(childs[j].toLowerCase());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }

                for (int i = 0; i < totalCount; i++) {
                    if (cancelled)
                        break;

                    File file = ((FileItem) items.get(i)).file;
                    if (file.exists()) {
                        if (file.isFile()) {
                            ok = uploadFile(target, file, buf, existingKeys);
                            if (!ok) {
                                return Boolean.FALSE;
                            }
                        } else if (file.isDirectory()) {

                        }
                    }
                    // Progress advances for every entry, including missing paths and directories,
                    // so the count still reaches the total.
                    publishProgress(new Long[]{i + 1L, totalCount});
                }
                publishProgress(new Long[]{totalCount, totalCount});

                //clear
                existingKeys.clear();
                if (cancelled)
                    return Boolean.FALSE;
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
        } finally {
            // Clearing in finally empties the caller's list on every outcome, including early
            // returns.
            items.clear();
        }

        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();

        if (result) {
            if (callback != null)
                callback.run(Boolean.TRUE);
        } else {
            if (!TextUtils.isEmpty(errorMessage))
                showToast(errorMessage);
            if (callback != null)
                callback.run(Boolean.FALSE);
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        if (totalCount > 0) {
            // Adds 0.5 before truncating to round. For example, 1 of 3 gives 33.83, which shows as
            // 33, and 2 of 3 gives 67.17, which shows as 67.
            double p = progress[0] * 100d / progress[1] + 0.5d;
            progressDialog.setProgress((int) p);
        }
    }

}
