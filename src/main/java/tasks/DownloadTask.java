/*
 * Copies the selected remote entries into localDir. A folder is recreated locally and walked
 * recursively, and a file is streamed through copy with the dialog showing progress. Each file
 * transfer must be closed and then finished with completePendingCommand before the next command
 * goes to the server.
 */
package tasks;

import android.app.Activity;

import app.ftp.transfer.TransferInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.dalvero.zipperplus7.R;
import org.nornevio.FtpSession;
import org.nornevio.dialog.FtpCmdProgressDialog;

/**
 * Downloads the chosen entries of the session's current folder into a local folder; a folder
 * comes down with everything in it.
 */
public class DownloadTask extends TransferInfo {
    private final ArrayList<SelectedItem> items;
    private final String localDir;
    private FtpCmdProgressDialog dialog;

    public DownloadTask(ArrayList<SelectedItem> items, String localDir) {
        this.items = items;
        this.localDir = localDir;
    }

    @Override
    public void start(Activity activity) {
        // The dialog is created here and used by run and finish, so start must come first.
        dialog = FtpCmdProgressDialog.showDialog(activity, 1, activity.getString(R.string.download), localDir, stopOnCancel());
    }

    @Override
    public void run(FtpSession session) throws IOException {
        String dir = session.currentPath();
        for (SelectedItem item : items) {
            if (cancelled) {
                return;
            }
            get(session.getClient(), join(dir, item.name()), new File(localDir, item.name()), item.isFolder(), item.size());
        }
    }

    private void get(FTPClient client, String path, File target, boolean folder, long size) throws IOException {
        if (folder) {
            // An existing local folder is reused. A folder that can't be created aborts the job.
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            for (FTPFile f : client.listFiles(path)) {
                if (cancelled) {
                    return;
                }
                if (!f.getName().equals(".") && !f.getName().equals("..")) {
                    get(client, join(path, f.getName()), new File(target, f.getName()), f.isDirectory(), f.getSize());
                }
            }
            // A folder has no data stream of its own, so the transfer steps below apply only to
            // files.
            return;
        }
        InputStream in = client.retrieveFileStream(path);
        // A null stream means the server refused the transfer. Its reply text becomes the error.
        if (in == null) {
            throw new IOException(client.getReplyString().trim());
        }
        OutputStream out;
        try {
            out = new FileOutputStream(target);
        } catch (IOException e) {
            in.close();
            client.completePendingCommand();
            throw e;
        }
        try {
            copy(in, out, target.getName(), size, dialog);
        } finally {
            out.close();
            in.close();
        }
        // Reads the server's final reply for this transfer; a failed reply aborts the job.
        if (!client.completePendingCommand()) {
            throw new IOException(client.getReplyString().trim());
        }
    }

    @Override
    public void finish() {
        dialog.dismiss();
    }
}
