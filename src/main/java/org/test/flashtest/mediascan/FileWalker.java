/*
 * Walks the folders in paths breadth-first, queues the media files that
 * MediaStoreUtil.findFilesToAdd returns, and feeds them one at a time to a MediaScannerConnection;
 * it also deletes media-store rows whose files are gone. onPreExecute connects the scanner, and
 * the connect callback starts scanNext on a new thread. Each onScanCompleted calls scanNext again,
 * so scanning consumes pendingPaths while doInBackground is still enumerating. doInBackground sets
 * enumerationDone and waits on lock until disconnectScanner notifies it. scanNext stops the task
 * once the queue stays empty after enumeration, and stopTask clears the queue, disconnects and
 * clears the static instance.
 */
package org.test.flashtest.mediascan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import mediastore.MediaStoreUtil;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MemoryUtil;
import org.test.flashtest.util.ToastUtil;

/**
 * walks through predefined folders and scan files using Media Framework
 *
 */
@Deprecated
public class FileWalker extends CommonTask3<Void, Void, Void> implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Supplies the context, the strings and the handler through which toasts, stop requests and
     * notification cancels are posted.
     */
    private ImageViewerApp app;
    private MediaScannerConnection mediaScanner;

    /**
     * Files pending to be scanned. Contains the paths of all the files that are
     * to be scanned.
     */
    private LinkedBlockingQueue pendingPaths;
    /**
     * Written by the background thread and read by scanNext's wait loop on another thread, hence
     * atomic.
     */
    private AtomicBoolean enumerationDone;
    /**
     * Set only to true, in the constructor, so subfolders are always walked.
     */
    private boolean recurseDirectories;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Total number of files queued so far; it serves as the notification's maximum and keeps
     * growing while scanning runs.
     */
    private int fileCount;
    private int directoryCount;
    private String notificationTitle;
    private String notificationTicker;
    private boolean showNotification;
    /**
     * Watchdog that stops the task if the scanner has not connected within a minute.
     */
    private Timer timeoutTimer;
    private ArrayList paths;
    /**
     * Monitor held while batches are added to pendingPaths and during scanNext's final queue
     * check; doInBackground also waits on it.
     */
    private Object lock;

    /**
     * True while this task is running.
     */
    private boolean running;

    /**
     * While true, the next updateNotification call creates the channel and the builder.
     */
    private boolean firstNotification;

    /**
     * Static handle to the live walker; it is set here and reset to null by stopTask and at the
     * end of doInBackground.
     */
    private static FileWalker instance;

    /**
     * A walk over the folders of paths (and their sub-folders) that scans the pictures, sounds and
     * videos the media database lacks; with showNotification its progress is shown.
     */
    public FileWalker(ImageViewerApp app, ArrayList paths, boolean showNotification) {
        this.app = app;
        this.paths = paths;
        this.showNotification = showNotification;
        recurseDirectories = true;
        pendingPaths = new LinkedBlockingQueue();
        enumerationDone = new AtomicBoolean(false);
        lock = new Object();
        firstNotification = true;
        notificationTitle = app.getString(R.string.tooltip_media_scan);
        notificationTicker = notificationTitle;
        running = true;
        instance = this;
    }


    /**
     * connect() is asynchronous; onMediaScannerConnected is called once the link is up and cancels
     * the watchdog scheduled below.
     */
    private void connectScanner() {
        mediaScanner = new MediaScannerConnection(app, this);
        mediaScanner.connect();


        // An earlier watchdog is cancelled first, so that only one timer is pending.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        timeoutTimer = new Timer();
        // After 60000 ms the check is posted to the app handler, and the task is stopped if the
        // scanner is still not connected.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                app.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!mediaScanner.isConnected()) {
                            stopTask();
                        }
                    }
                });
            }
        }, 60000);
    }

    private void disconnectScanner() {
        LogUtil.debug("FileWalker", "__disConnect");
        if (mediaScanner != null) {
            mediaScanner.disconnect();
        }

        // The notify wakes doInBackground's wait on lock so the background thread can finish. Java
        // requires the monitor to be held when notify is called.
        synchronized (lock) {
            lock.notify();
        }
    }


    @Override
    public void onMediaScannerConnected() {
        LogUtil.debug("FileWalker", "onMediaScannerConnected");
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        // scanNext can block in 10-second polls, so it runs on its own thread instead of the
        // callback thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                scanNext();
            }
        }).start();
    }

    /**
     * Enumerates all the folders and files in the given list of paths. If
     * recurseDirectories is true, this will also enumerate into sub-directories
     * of the given paths.
     *
     */
    private void enumerateFolders() {
        walkFolders();
    }

    private void walkFolders() {

        // Each root is handled in two phases: first a breadth-first walk that queues files for
        // scanning, then a pass that removes media-store rows for missing files.
        try {
            for (String path : (ArrayList<String>) paths) {
                if (__isStop()) {
                    break;
                }

                File rootDirectory = new File(path);
                // An unreadable root is skipped; the walk goes on with the next path.
                if (!rootDirectory.canRead()) {
                    continue;
                }

                // Holds directories still to list. The head is processed and then removed, and
                // subfolders are appended at the tail, which gives breadth-first order.
                LinkedList queue = new LinkedList();
                queue.add(rootDirectory);

                while (!queue.isEmpty() && !__isStop()) {
                    File directory = (File) queue.get(0);

                    // A folder whose name starts with "." or that contains a .nomedia file is not
                    // listed, so nothing beneath it is reached either.
                    if (!directory.getName().startsWith(".")
                            && !new File(directory, ".nomedia").exists()) {
                        File[] entries = directory.listFiles();
                        // listFiles returns null when the folder cannot be listed; such folders
                        // and empty ones are skipped.
                        if (entries != null && entries.length > 0) {
                            HashSet knownPaths = new HashSet();
                            ArrayList scannedPaths = new ArrayList();

                            for (int i = 0; i < entries.length; ++i) {
                                File file = entries[i];
                                if (file.isDirectory()) {
                                    // Folders whose names contain ".thumb" are never queued.
                                    // directoryCount counts only these queued subfolders, not the
                                    // roots.
                                    if (recurseDirectories
                                            && !file.getName().contains(".thumb")) {
                                        queue.add(file);
                                        directoryCount++;
                                    }
                                } else {
                                    // Empty files are never scanned.
                                    if (file.length() == 0) {
                                        continue;
                                    }

                                    String filepath = file.getAbsolutePath();
                                    String filename = file.getName();

                                    if (!filename.startsWith(".")
                                            && !filename.contains(".thumb")) {
                                        // Only the upper four bits of the media type are compared,
                                        // and just the codes 16, 48 and 64 pass.
                                        int type = FileUtil.getMediaTypeOfFile(file) & 0xF0;
                                        if (type != 16 && type != 48 && type != 64) {
                                            continue;
                                        }
                                        scannedPaths.add(filepath);
                                    }
                                }
                                // A stop request ends the listing of this folder at once.
                                if (__isStop()) {
                                    break;
                                }
                            }

                            if (scannedPaths.size() > 0 && !__isStop()) {
                                knownPaths.addAll(scannedPaths);
                                scannedPaths.clear();

                                //determine files to be added
                                ArrayList itemsToAdd = MediaStoreUtil.findFilesToAdd(app, directory, knownPaths);
                                // The returned files are counted into fileCount and appended to
                                // pendingPaths, which scanNext may already be draining. The add
                                // happens under lock, so scanNext's last check under lock sees
                                // either none or all of the batch.
                                if (itemsToAdd.size() > 0 && !__isStop()) {
                                    fileCount += itemsToAdd.size();
                                    synchronized (lock) {
                                        // files which are to be scanned are added to pendingPaths for scanning
                                        pendingPaths.addAll(itemsToAdd);
                                    }
                                }

                            }
                        }
                    }
                    // The directory is removed only after it has been listed, whether or not it
                    // was skipped.
                    queue.remove(directory);
                }

                if (__isStop()) {
                    break;
                }

                //remove files from media-db which are not on file-system
                ArrayList knownDBPaths = new ArrayList();
                // Fills knownDBPaths with media-store paths under this root; mUserCancelled lets it end
                // early.
                MediaStoreUtil.collectMediaPaths(app, new File(path), knownDBPaths, mUserCancelled);

                // A stop during collectMediaPaths ends the walk before any rows are deleted.
                if (__isStop()) {
                    break;
                }

                // Each media-store path whose file no longer exists becomes a delete on the
                // external Files URI, matched on the _data column.
                if (knownDBPaths.size() > 0) {
                    if (showNotification) {
                        showMessageId(R.string.msg_syncing_with_media_db_take_time);
                    }

                    ArrayList operations = new ArrayList();
                    for (int i = 0; i < knownDBPaths.size() && !__isStop(); i++) {
                        File f = new File((String) knownDBPaths.get(i));

                        if (!f.exists()) {
                            operations
                                    .add(ContentProviderOperation
                                            .newDelete(
                                                    MediaStore.Files
                                                            .getContentUri("external"))
                                            .withSelection("_data=?", new String[]{f.getPath()}).build());
                            // A batch is flushed once it exceeds 200 operations. With 450 missing
                            // files, batches of 201, 201 and then 48 are sent; the last one is
                            // sent after the loop.
                            if (operations.size() > 200) {
                                executeDeleteBatch(operations);
                                operations.clear();
                            }
                        }
                    }

                    if (__isStop()) {
                        break;
                    }

                    if (operations.size() > 0) {
                        executeDeleteBatch(operations);
                        operations.clear();
                    }

                }
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError ends the walk over all remaining roots. doInBackground then
            // proceeds as if enumeration had finished.
            LogUtil.error(e);
            MemoryUtil.freeMemory();
        }
    }


    /**
     * Posted to app.handler because this is called from the background thread.
     */
    private void showMessageId(final int messageId) {
        app.handler.post(new Runnable() {

            @Override
            public void run() {
                ToastUtil.show(app, messageId, Toast.LENGTH_SHORT);
            }
        });
    }


    private void showMessageText(final String text) {
        app.handler.post(new Runnable() {

            @Override
            public void run() {
                ToastUtil.show(app, text, Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     * retrieve one item from queue and start scanning
     *
     */
    void scanNext() {
        LogUtil.debug("FileWalker", "scanNext");

        // The timed poll repeats while enumeration is still running, so a slow walk does not end
        // scanning. Once enumerationDone is set, one empty 10-second poll ends the loop.
        if (mediaScanner.isConnected()) {
            // Pick the next file to scan.
            String nextFile = null;
            try {
                nextFile = (String) pendingPaths.poll(10, TimeUnit.SECONDS);
                while (nextFile == null && !enumerationDone.get()) {
                    nextFile = (String) pendingPaths
                            .poll(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // After an interrupt, nextFile stays null and the final check below decides
                // whether to stop.
                LogUtil.error(e);
            }

            // A last untimed poll under lock catches files added after the timed poll. If the
            // queue is still empty, the task is stopped on the handler, and that also wakes
            // doInBackground.
            if (nextFile == null) {
                synchronized (lock) {
                    if (pendingPaths.size() > 0)
                        nextFile = (String) pendingPaths.poll();
                    if (nextFile == null) {
                        app.handler.post(new Runnable() {

                            @Override
                            public void run() {
                                stopTask();
                            }
                        });

                        return;
                    }
                }
            }

            LogUtil.debug("FileWalker", "scanNext: " + nextFile);

            // scanFile returns before the scan ends; the next call comes from onScanCompleted, so
            // files are handed over one after another.
            mediaScanner.scanFile(nextFile, null);

            // Progress is the number of files taken from the queue. For example, with fileCount 50
            // and 12 still pending, the notification shows 38/50.
            if (showNotification && fileCount > 0) {
                updateNotification(false, notificationTicker, notificationTitle,
                        fileCount, fileCount - pendingPaths.size());
            }

        } else {
            // If the scanner has disconnected, the chain ends by stopping the task on the handler.
            app.handler.post(new Runnable() {

                @Override
                public void run() {
                    stopTask();
                }
            });
        }
    }


    /**
     * Builds a new notification from the shared builder on every call, with a fresh RemoteViews.
     * On the first call it first creates the channel (API 26 and later) and the builder.
     */
    public void updateNotification(boolean completed, String ticker, String title,
                                   int max, int progress) {
        if (!showNotification) {
            return;
        }

        String channelId = "7zipper_channel_id";

        NotificationManager nm = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteViews contentView = new RemoteViews(app.getPackageName(),
                R.layout.mediascan_notification);

        boolean initial = false;
        if (firstNotification) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence cs_name = "7Zipper Channel";
                NotificationChannel notificationChannel = new NotificationChannel(channelId, cs_name, NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(notificationChannel);
            }

            long when = System.currentTimeMillis();
            notificationBuilder = new NotificationCompat.Builder(app, channelId).setWhen(when);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setColor(0x8000);
            }

            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setTicker(ticker);
            notificationBuilder.setSmallIcon(R.drawable.zipper_icon);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(""));

            firstNotification = false;
            initial = true;
        }


        // The same custom view is set as the normal content and, through reflection, as
        // bigContentView. If reflection fails, it is logged and the small view is still shown.
        Notification notification = notificationBuilder.build();
        notification.contentView = contentView;

        try {
            Field f = notification.getClass().getField("bigContentView");
            f.setAccessible(true);
            f.set(notification, contentView);
        } catch (Exception ex) {
            LogUtil.error(ex);
        } catch (OutOfMemoryError e) {
            LogUtil.error(e);
        }

        Intent notificationIntent = new Intent(app,
                MediaScanStopActivity.class);
        PendingIntent pi = null;
        // From API 31 on, a PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there. Tapping opens MediaScanStopActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pi = PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        notification.contentIntent = pi;
        contentView.setTextViewText(R.id.notificationTitleText, title);

        // The first call always shows an indeterminate "reading" bar and ignores completed. A
        // completed call fills the bar, enables auto-cancel and shows the given title as info
        // text. Any other call shows progress as "progress/max".
        if (initial) {
            contentView
                    .setTextViewText(
                            R.id.notificationFileOneInfo,
                            app.getString(R.string.reading));
            contentView.setViewVisibility(R.id.notificationFileOneProgressBar,
                    View.VISIBLE);
            contentView.setProgressBar(R.id.notificationFileOneProgressBar,
                    100, 0, true);
        } else if (completed) {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            contentView.setProgressBar(R.id.notificationFileOneProgressBar,
                    max, max, false);
            contentView.setTextViewText(R.id.notificationTitleText, ImageViewerApp.instance
                    .getString(R.string.tooltip_media_scan));
            contentView.setTextViewText(
                    R.id.notificationFileOneInfo, title);
        } else {
            contentView.setProgressBar(R.id.notificationFileOneProgressBar,
                    max, progress, false);
            contentView.setTextViewText(
                    R.id.notificationFileOneInfo, progress + "/" + max);
        }

        // The fixed id 1000, which cancelNotification also uses, makes each call replace the
        // previous notification.
        nm.notify(
                1000,
                notification);
    }


    @Override
    public void onScanCompleted(String path, Uri uri) {
        LogUtil.debug("FileWalker", "onScanCompleted " + path);
        // Called back by the scanner once a file is done, which keeps the scan chain going.
        scanNext();
    }


    public void cancelNotification() {
        // Posted to the handler, so the cancel happens on the handler's thread even when stopTask
        // is called from elsewhere.
        ImageViewerApp.instance.handler.post(new Runnable() {

            @Override
            public void run() {
                NotificationManager nm = (NotificationManager) app
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(1000);
            }
        });
    }


    private void executeDeleteBatch(ArrayList operations) {
        if (operations.size() > 0) {
            LogUtil
                    .debug("FileWalker",
                            "FileWalker:executeDeleteBatchFile");

            try {
                // The whole batch is applied under MediaStore.AUTHORITY. Any exception is logged
                // and that batch is dropped while the walk goes on; the list is cleared either
                // way.
                ContentProviderResult[] result = app.getContentResolver()
                        .applyBatch(MediaStore.AUTHORITY, operations);
                if (result != null && result.length > 0) {
                    LogUtil.debug("FileWalker", result.length + "");
                }
            } catch (Exception e) {
                LogUtil.error(e);
            }

            operations.clear();
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If the task is already stopped, neither the notice nor the scanner connection is
        // started.
        if (__isStop()) {
            return;
        }

        try {
            if (showNotification) {
                String message = ImageViewerApp.instance
                        .getString(R.string.ms_started_mediascan);
                showMessageText(message);
                updateNotification(false, notificationTicker, message, 0, 0);
            }
        } catch (Exception e) {
            LogUtil.error(e);
        }

        // Connecting here lets scanning begin while doInBackground is still enumerating.
        connectScanner();
    }


    @Override
    public void stopTask() {
        LogUtil.debug("FileWalker", "stopTask()"); //$NON-NLS-1$
        // Clearing the queue first leaves scanNext nothing to take. The disconnect then wakes
        // doInBackground.
        pendingPaths.clear();
        disconnectScanner();

        // The base stop and the notification cancel run only while __isStop() does not yet report
        // a stop. running and instance are reset on every call.
        if (!__isStop()) {
            super.stopTask();
            cancelNotification();
        }

        running = false;
        instance = null;
    }


    /**
     * enumerate files and wait until the pending files are scanned
     */
    @Override
    protected Void doInBackground(Void... params) {
        LogUtil.debug("FileWalker", "doInBackground()"); //$NON-NLS-1$

        if (__isStop()) {
            return null;
        }

        try {
            enumerateFolders();
            enumerationDone.set(true);
            // Reports how many subfolders were queued and how many files were queued for scanning.
            showMessageText(String.format(
                    app.getString(R.string.ms_mediascan_file_folder_count),
                    directoryCount, fileCount));

            synchronized (lock) {
                // The thread waits only if files are still queued. The wait has no timeout and
                // ends when disconnectScanner calls notify.
                if (pendingPaths.size() > 0) {
                    lock.wait();
                }

            }
        } catch (Exception e) {
            LogUtil.error(e);
        } finally {
            // Setting the flag again in finally lets scanNext's wait loop end even if enumeration
            // threw.
            enumerationDone.set(true);
            running = false;
            instance = null;
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            // A stopped task skips the completion notice.
            if (__isStop()) {
                return;
            }

            try {
                if (showNotification) {
                    String message = ImageViewerApp.instance
                            .getString(R.string.ms_completed_mediascan);
                    showMessageText(message);
                    // Passing 100 for both max and progress shows a full bar.
                    updateNotification(true, notificationTicker, message, 100, 100);
                }
            } catch (Exception e) {
                LogUtil.error(e);
            }

        } finally {
            // mUserCancelled is set on every path, including when the task was already stopped.
            mUserCancelled.set(true);
        }
    }

}
