/*
 * Sends local files and folders, named by full local paths, into remoteDir or, when that is null,
 * the session's current path. Folders are recreated on the server and walked recursively. Files
 * are streamed through copy and each transfer is completed before the next starts.
 */
package tasks;

import android.app.Activity;

import app.ftp.transfer.TransferInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.dalvero.zipperplus7.R;
import org.nornevio.FtpSession;
import org.nornevio.dialog.FtpCmdProgressDialog;

/**
 * Uploads local files and folders (the items' names are full local paths) into a remote folder,
 * the session's current one when none is given.
 */
public class UploadTask extends TransferInfo {
    private final ArrayList<SelectedItem> items;
    private final String remoteDir;
    private FtpCmdProgressDialog dialog;

    public UploadTask(ArrayList<SelectedItem> items, String remoteDir) {
        this.items = items;
        this.remoteDir = remoteDir;
    }

    @Override
    public void start(Activity activity) {
        dialog = FtpCmdProgressDialog.showDialog(activity, 2, activity.getString(R.string.upload), remoteDir, stopOnCancel());
    }

    @Override
    public void run(FtpSession session) throws IOException {
        // A null remoteDir falls back to the current path, read once for the whole job.
        String dir = remoteDir != null ? remoteDir : session.currentPath();
        for (SelectedItem item : items) {
            if (cancelled) {
                return;
            }
            File f = new File(item.name());
            // Only the last segment of the local path is used for the remote name.
            put(session.getClient(), f, join(dir, f.getName()));
        }
    }

    private void put(FTPClient client, File f, String path) throws IOException {
        if (f.isDirectory()) {
            // The reply is not checked, so a folder that already exists on the server does not
            // stop the upload.
            client.makeDirectory(path);
            File[] children = f.listFiles();
            // listFiles returns null for an unreadable folder; that case is treated as empty.
            for (File child : children != null ? children : new File[0]) {
                if (cancelled) {
                    return;
                }
                put(client, child, join(path, child.getName()));
            }
            return;
        }
        OutputStream out = client.storeFileStream(path);
        // A null stream means the server refused the store. Its reply text becomes the error.
        if (out == null) {
            throw new IOException(client.getReplyString().trim());
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            copy(in, out, f.getName(), f.length(), dialog);
        } finally {
            // in stays null if the local file can't be opened, yet the remote stream is still
            // closed.
            if (in != null) {
                in.close();
            }
            out.close();
        }
        // Closing the stream ends the data; this reads the server's final verdict on the stored
        // file.
        if (!client.completePendingCommand()) {
            throw new IOException(client.getReplyString().trim());
        }
    }

    @Override
    public void finish() {
        dialog.dismiss();
    }
}
