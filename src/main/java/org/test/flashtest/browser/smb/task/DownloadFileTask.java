/*
 * Copies remote SmbFileItem entries into a local folder through one shared buffer, applying the
 * copy type saved in AppSettings when a target already exists. doInBackground walks the list in
 * order, skips excluded items, stops with false at the first failed item and publishes done-count
 * progress. onPostExecute dismisses the dialog, shows errorMsg as a toast on failure and reports
 * through onDone. The items list is emptied when the work ends.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import callback.ResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jcifs.smb.SmbFileInputStream;

import settings.AppSettings;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import smbfile.SmbFileItem;

@Deprecated
public class DownloadFileTask extends CommonTask<Void, Long, Boolean> {
    private Activity activity;
    private File destDir;
    private ArrayList items;
    private String errorMsg;
    private long total;
    private boolean cancelled;
    private ProgressDialog progressDialog;
    private ResultCallback onDone;

    private boolean downloadItem(File destdir, SmbFileItem item, byte[] buffer) {
        boolean isSuccess = false;
        // A copyType of 0 keeps the existing target and counts the item as done. A value of 2
        // writes under a unique name from FileUtil in the same folder. Any other value, including
        // 1, overwrites the existing file.
        int type = AppSettings.getInstance().copyType;

        SmbFileInputStream inStream = null;
        OutputStream baos = null;
        try {
            String fn = item.name;
            File dest = new File(destdir, fn);
            if (dest.exists()) {
                if (type == 0) {
                    // Returning from inside try still runs finally, where both streams are still
                    // null.
                    return true;
                }
                if (2 == type) {
                    fn = dest.getName();
                    File prefdir = dest.getParentFile();
                    fn = FileUtil.getUniqueFileName(fn, prefdir);
                    dest = new File(prefdir, fn);
                }
            } else {
                // Parent folders are only made when the target is missing; an existing target
                // already has them.
                dest.getParentFile().mkdirs();
            }

            inStream = new SmbFileInputStream(item.smbFile);
            baos = new FileOutputStream(dest);
            int readn = 0;
            while ((readn = inStream.read(buffer)) != -1) {
                // A cancel stops the copy mid-file and leaves a partial file, and the item still
                // counts as a success. doInBackground then returns false at its cancelled check.
                if (cancelled) {
                    break;
                }
                baos.write(buffer, 0, readn);
            }
            isSuccess = true;
        } catch (Exception e) {
            LogUtil.e(e);
            errorMsg = e.getMessage();
        } finally {
            // Close errors are ignored, so they cannot change the result already decided above.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                }
            }
        }

        // Also runs after a success; the text appears only if the task ends with false.
        if (!cancelled && TextUtils.isEmpty(errorMsg)) {
            errorMsg = activity.getString(R.string.error_file_downloading);
        }

        return isSuccess;
    }

    private void showToast(String msg) {
        ToastUtil.show(activity, msg, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMsg = "";
            if (this.cancelled) {
                return false;
            }

            // Allocated once and reused for every item: 4096 bytes when readAailableRam reports
            // more than 50, otherwise 2048.
            final int buffersize = DeviceUtil.readAailableRam(activity) > 50 ? 4096 : 2048;
            byte[] buffer = new byte[buffersize];

            total = items.size();
            publishProgress(0L, total);
            for (long i = 0; i < total && !this.cancelled; i++) {
                SmbFileItem item = (SmbFileItem) items.get((int) i);
                if (item.excluded) {
                    // excluded items are not downloaded
                } else {
                    if (!downloadItem(destDir, item, buffer)) {
                        // Returns at the first failure; finally still clears items.
                        return false;
                    }
                }
                // Progress also advances for excluded items, so 5 items with 2 excluded still end
                // at 5 of 5.
                publishProgress(i + 1, total);
            }
            publishProgress(total, total);

            if (cancelled) {
                return false;
            }

            return true;
        } catch (Exception e) {
            errorMsg = e.getMessage();
            LogUtil.e(e);
        } finally {
            items.clear();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            if (onDone != null) {
                onDone.run(true);
            }
        } else {
            if (!TextUtils.isEmpty(errorMsg))
                showToast(errorMsg);
            if (onDone != null) {
                onDone.run(false);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... data) {
        if (total > 0) {
            // For example, 3 of 7 gives 42.86+0.5 = 43.36, which is cast to 43.
            int val = (int) ((double) data[0].longValue() * 100.0 / (double) data[1].longValue() + 0.5);
            progressDialog.setProgress(val);
        }
    }

}
