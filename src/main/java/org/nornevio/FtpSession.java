/*
 * Wraps one commons-net FTPClient behind a single-thread executor, so connect, open, execute and
 * disconnect queue their work in call order and never use the client at the same time. Each queued
 * task returns to the UI thread through the activity. report() routes sign-in news and command
 * errors to the StatusListener, open() hands its listing to the caller's callback, and execute()
 * ends a job with TransferListener.onTransferResult. ready and currentPath are written on the
 * worker and read from the UI thread, hence volatile. disconnect() shuts the executor, so it must
 * be the last call.
 */
package org.nornevio;

import android.app.Activity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.nornevio.com.enterprisedt.net.ftp.FTPFile;

import app.ftp.db.StatusListener;
import app.ftp.db.TransferListener;
import app.ftp.transfer.TransferInfo;
import callback.ResultCallback;

import org.test.flashtest.util.LogUtil;

/**
 * One connection to an FTP server (commons-net, passive mode, binary transfers). Every command
 * runs on the session's own worker thread, one at a time; results and the status texts for the
 * screen come back on the UI thread: connection news to the StatusListener, each job's outcome
 * to the TransferListener.
 */
public class FtpSession {
    private final Activity activity;
    private final StatusListener listener;
    private final TransferListener transferListener;
    private final FTPClient client = new FTPClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean ready;
    private volatile String currentPath;

    public FtpSession(Activity activity, StatusListener listener, TransferListener transferListener) {
        this.activity = activity;
        this.listener = listener;
        this.transferListener = transferListener;
    }

    public boolean isReady() {
        return ready;
    }

    public String currentPath() {
        return currentPath;
    }

    public FTPClient getClient() {
        return client;
    }

    /**
     * Connects and signs in, with passive or active data connections; the status listener hears the
     * server's greeting or the error.
     */
    public void connect(final String host, final int port, final String user, final String password, final String encoding, final boolean passive) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The encoding is set before connecting so the greeting and every later
                    // command and file name use it.
                    client.setControlEncoding(encoding);
                    client.connect(host, port);
                    // A non-2xx reply to the connect, or a refused login, drops the connection and
                    // reports the server's last reply as the error.
                    if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
                        String reply = client.getReplyString();
                        client.disconnect();
                        throw new IOException(reply == null ? "FTP login failed" : reply.trim());
                    }
                    // Passive or active only chooses how later data connections for listings and
                    // transfers are opened.
                    if (passive) {
                        client.enterLocalPassiveMode();
                    } else {
                        client.enterLocalActiveMode();
                    }
                    client.setFileType(FTP.BINARY_FILE_TYPE);
                    currentPath = client.printWorkingDirectory();
                    ready = true;
                    // At this point the last reply is the answer to the working-directory query,
                    // and that text goes to onMessage.
                    report(false, client.getReplyString().trim());
                } catch (IOException e) {
                    LogUtil.e(e);
                    report(true, e.getMessage());
                }
            }
        });
    }

    /**
     * Changes to the folder (null stays) and lists it; the callback gets an ArrayList of FTPFile,
     * or null when the folder cannot be read.
     */
    public void open(final String path, final ResultCallback<Object> callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<FTPFile> list = null;
                try {
                    // A null path skips the change and lists the current folder again.
                    if (path != null && !client.changeWorkingDirectory(path)) {
                        throw new IOException(client.getReplyString().trim());
                    }
                    currentPath = client.printWorkingDirectory();
                    // If the listing itself fails after this line, the callback receives this
                    // empty list rather than null, along with the error report.
                    list = new ArrayList<FTPFile>();
                    for (org.apache.commons.net.ftp.FTPFile f : client.listFiles()) {
                        // The . and .. entries are dropped, so only real entries become rows.
                        if (f != null && !f.getName().equals(".") && !f.getName().equals("..")) {
                            list.add(new FTPFile(f.getName(), f.isDirectory(), f.isFile(), f.getSize()));
                        }
                    }
                } catch (IOException e) {
                    LogUtil.e(e);
                    report(true, e.getMessage());
                }
                final ArrayList<FTPFile> result = list;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs even after an error, so callers must accept null.
                        callback.run(result);
                    }
                });
            }
        });
    }

    /**
     * Runs a job: its progress shows at once, the work waits for the commands before it.
     */
    public void execute(final TransferInfo task) {
        // start runs on the caller's thread right away, before the work waits its turn on the
        // worker.
        task.start(activity);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    task.run(FtpSession.this);
                } catch (IOException e) {
                    LogUtil.e(e);
                    error = e.getMessage();
                }
                final String failure = error;
                // The reply is read on the worker after the job's last command and used as the
                // message on success; a null reply becomes an empty message.
                final String reply = client.getReplyString();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finish runs before the listener, so the listener sees the job already
                        // finished.
                        task.finish();
                        transferListener.onTransferResult(failure != null ? failure : reply == null ? "" : reply.trim(), failure == null, task);
                    }
                });
            }
        });
    }

    public void disconnect() {
        // Cleared at once, before the queued logout runs, so isReady is false from this call on.
        ready = false;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (client.isConnected()) {
                        try {
                            // disconnect in the finally block closes the connection even when
                            // logout fails.
                            client.logout();
                        } finally {
                            client.disconnect();
                        }
                    }
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
        });
        // shutdown lets queued tasks finish but rejects any later execute call.
        worker.shutdown();
    }

    private void report(final boolean error, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error) {
                    listener.onError(text);
                } else {
                    listener.onMessage(text);
                }
            }
        });
    }
}
