package app.ftp.transfer;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import callback.ResultCallback;

import org.nornevio.FtpSession;
import org.nornevio.dialog.FtpCmdProgressDialog;

/**
 * One FTP job (delete, download or upload) that a session runs, and that the screen's
 * TransferListener hears the outcome of: start shows its progress on the UI thread, run does the
 * transfer on the session's worker thread, finish closes the progress on the UI thread. The
 * progress dialog's cancel button stops the job at the next file or buffer.
 */
public abstract class TransferInfo {
    protected volatile boolean cancelled;

    public abstract void start(Activity activity);

    public abstract void run(FtpSession session) throws IOException;

    public abstract void finish();

    /** The progress dialogs answer TRUE for their open button, anything else stops the job. */
    protected ResultCallback<Object> stopOnCancel() {
        return new ResultCallback<Object>() {
            @Override
            public void run(Object result) {
                if (!Boolean.TRUE.equals(result)) {
                    cancelled = true;
                }
            }
        };
    }

    protected static String join(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    /** Copies one file's bytes, showing them on the transfer dialog. */
    protected void copy(InputStream in, OutputStream out, String name, long size, FtpCmdProgressDialog dialog) throws IOException {
        dialog.startFile(name, size);
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        int n;
        while (!cancelled && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            dialog.updateProgress(name, size, done, size - done, 0);
        }
    }
}
