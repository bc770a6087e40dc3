/*
 * Deletes the selected names, resolved against the session's current path, depth first. A folder's
 * listing is deleted entry by entry before the folder itself is removed. The dialog is created in
 * start, updated after each successful removal and dismissed in finish, so start must run before
 * run and finish.
 */
package tasks;

import android.app.Activity;

import app.ftp.transfer.TransferInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.dalvero.zipperplus7.R;
import org.nornevio.FtpSession;
import org.nornevio.dialog.FtpDeleteProgressDialog;

/**
 * Deletes the chosen entries of the session's current folder; a folder is emptied first, since
 * the server removes only empty ones.
 */
public class DeleteTask extends TransferInfo {
    private final ArrayList<SelectedItem> items;
    private FtpDeleteProgressDialog dialog;

    public DeleteTask(ArrayList<SelectedItem> items) {
        this.items = items;
    }

    @Override
    public void start(Activity activity) {
        dialog = FtpDeleteProgressDialog.create(activity, activity.getString(R.string.delete_job), stopOnCancel());
    }

    @Override
    public void run(FtpSession session) throws IOException {
        // The current path is read once, so every selected name resolves against the same folder.
        String dir = session.currentPath();
        for (SelectedItem item : items) {
            // Cancelling is checked between selected entries and between the children of each
            // folder.
            if (cancelled) {
                return;
            }
            delete(session.getClient(), join(dir, item.name()), item.name(), item.isFolder());
        }
    }

    private void delete(FTPClient client, String path, String name, boolean folder) throws IOException {
        if (folder) {
            for (FTPFile f : client.listFiles(path)) {
                // Returning here skips removing this folder, so a cancelled folder stays in place,
                // partly emptied.
                if (cancelled) {
                    return;
                }
                // Skipping "." and ".." keeps the recursion from reaching the folder itself or its
                // parent when a server lists them.
                if (!f.getName().equals(".") && !f.getName().equals("..")) {
                    delete(client, join(path, f.getName()), f.getName(), f.isDirectory());
                }
            }
        }
        // A refused delete throws with the server's reply text, which ends the whole job.
        if (!(folder ? client.removeDirectory(path) : client.deleteFile(path))) {
            throw new IOException(client.getReplyString().trim());
        }
        dialog.updateProgress(name);
    }

    @Override
    public void finish() {
        dialog.dismiss();
    }
}
