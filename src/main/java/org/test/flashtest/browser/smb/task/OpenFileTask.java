/*
 * Downloads one SMB file to a local path on a background task while a horizontal progress dialog
 * shows the percentage, then reports TRUE or FALSE to the callback. The constructor shows the
 * dialog at once. Its Cancel button calls cancel2, which sets canceled and closes both streams
 * from the UI thread. download streams the bytes and records an error text. On failure or cancel,
 * onPostExecute shows that text and deletes the local file.
 */
package org.test.flashtest.browser.smb.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.UnknownHostException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFileInputStream;

import callback.ResultCallback;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;

import smbfile.SmbFileItem;

public class OpenFileTask extends CommonTask<Void, Long, Boolean> {
    private final String TAG = "OpenFileTask";

    private final ProgressDialog progressDialog;
    private Activity activity;

    private SmbFileItem item;
    private String localPath;
    private ResultCallback callback;
    private boolean canceled;
    private Long totalSize;
    private FileOutputStream output;
    private SmbFileInputStream input;
    private String errorMessage;

    /**
     * A size below zero means the size is unknown; doInBackground then uses item.size.
     */
    public OpenFileTask(Activity ctx, SmbFileItem item, String localPath, long size, ResultCallback callback) {
        this.activity = ctx;
        this.item = item;
        this.localPath = localPath;
        this.totalSize = size;
        this.callback = callback;

        progressDialog = ProgressDialogX.createProgressDialog(ctx);
        progressDialog.setMessage(ctx.getString(R.string.reading_a_file));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel2();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Sets the cancel text first so it replaces any earlier message. The guard makes cancel() and
     * dismiss run only once. The streams are nulled after closing, so the finally block in
     * download skips them.
     */
    private void cancel2() {
        errorMessage = activity.getString(R.string.canceled2);
        if (!canceled) {
            canceled = true;
            cancel(false);
            progressDialog.dismiss();
        }
        synchronized (OpenFileTask.this) {
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                    output = null;
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * Uses a 4 KB buffer, or 10 KB when readAailableRam reports more than 50. The loop ends at end
     * of stream or when canceled is set, and rv becomes true only if the loop ended without a
     * cancel.
     */
    private boolean download(SmbFileItem item, String localPath) {
        boolean rv = false;
        try {
            input = new SmbFileInputStream(item.smbFile);
            File outFile = new File(localPath);
            output = new FileOutputStream(outFile);
            int bufSize = 1024 * 4;
            if (DeviceUtil.readAailableRam(activity) > 50) {
                bufSize = 1024 * 10;
            }
            byte[] b = new byte[bufSize];
            int read;
            long totalReadLen = 0;
            while ((read = input.read(b)) > 0 && !canceled) {
                output.write(b, 0, read);
                totalReadLen += read;
                publishProgress(totalReadLen);
            }
            if (!canceled) {
                rv = true;
            }
        } catch (SmbException e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } catch (UnknownHostException e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } catch (Exception e) {
            LogUtil.e(e);
            errorMessage = e.getMessage();
        } finally {
            try {
                if (output != null) {
                    output.close();
                    output = null;
                }
            } catch (Exception e) {
            }
            try {
                if (input != null) {
                    input.close();
                    input = null;
                }
            } catch (Exception e) {
            }
        }
        // This also runs after a successful copy, but onPostExecute shows the text only on the
        // failure path.
        if (!canceled && TextUtils.isEmpty(errorMessage)) {
            errorMessage = activity.getString(R.string.msg_failed_to_open);
        }
        return rv;
    }

    private void showToast(String s) {
        ToastUtil.show(activity, s, Toast.LENGTH_LONG);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            errorMessage = "";
            if (canceled) {
                return false;
            }
            if (totalSize < 0) {
                totalSize = 0l;
                totalSize = item.size;
            }
            publishProgress(0l);
            boolean done = download(item, localPath);
            // Sends the full size once the copy ends, which moves the bar to 100.
            if (totalSize > 0) {
                publishProgress(totalSize);
            }
            if (done && !canceled) {
                return true;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            LogUtil.e(e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if (result && !canceled) {
            if (callback != null) {
                callback.run(Boolean.TRUE);
            }
        } else {
            if (!TextUtils.isEmpty(errorMessage)) {
                showToast(errorMessage);
            }
            // Removes whatever was written at localPath, so a failed or canceled download leaves
            // no partial file behind.
            File tmpFile = new File(localPath);
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            callback.run(Boolean.FALSE);
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (totalSize > 0) {
            // Rounds to the nearest percent: 2000 of 3000 bytes gives 66.67 plus 0.5, which is 67.
            // Nothing is drawn while the size is unknown or zero.
            int progress = (int) (values[0] * 100.0 / totalSize + 0.5);
            progressDialog.setProgress(progress);
        }
    }
}
