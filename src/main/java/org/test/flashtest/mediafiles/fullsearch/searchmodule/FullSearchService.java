package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import bi.SearchTask;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.mediafiles.MediaFileListActivity;

import storage.StorageUtil;

/**
 * Searches every storage for the files whose name holds a word, apart from the screen, so that a
 * search goes on when its page is left. The page listens while it shows; a search that ends
 * while no page listens posts a notification that reopens the page with "exec_from_srv", and the
 * page then shows the last results kept here.
 */
public class FullSearchService extends Service {
    private static final String CHANNEL_ID = "full_search";
    private static final int NOTIFICATION_ID = 1016;

    public interface Listener {
        void onSearchDone(String keyword, ArrayList<File> files);
    }

    public static Listener listener;
    /** The word of the last search and its matches. */
    public static String keyword = "";
    public static ArrayList<File> results = new ArrayList<File>();
    private static SearchTask runningTask;

    /** Hands the last results to the page again; the service ends at once when no search runs. */
    public static void start(Context context) {
        context.startService(new Intent(context, FullSearchService.class));
    }

    public static void search(Context context, String word) {
        context.startService(new Intent(context, FullSearchService.class).putExtra("keyword", word));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String word = intent != null ? intent.getStringExtra("keyword") : null;
        if (word != null) {
            if (runningTask != null) {
                runningTask.stopTask();
            }
            keyword = word;
            runningTask = new NameSearchTask(word.toLowerCase(Locale.ROOT));
            runningTask.start();
        } else if (runningTask == null) {
            if (listener != null) {
                listener.onSearchDone(keyword, results);
            }
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void notifyDone() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.search),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MediaFileListActivity.class)
                .putExtra("go_search_page", true)
                .putExtra("exec_from_srv", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.zipper_icon)
                .setContentTitle(getString(R.string.search))
                .setContentText(getString(R.string.fullsearch_found_count, results.size(), keyword))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }

    /** Walks all storages (hidden entries included) for the files whose lower-case name holds word. */
    private class NameSearchTask extends SearchTask {
        private final String word;

        NameSearchTask(String word) {
            super(null);
            this.word = word;
        }

        @Override
        protected Object doInBackground(Void... params) {
            final ArrayList<File> found = new ArrayList<File>();
            ArrayList<File> roots = new ArrayList<File>();
            for (String path : StorageUtil.getStoragePaths(true)) {
                roots.add(new File(path));
            }
            walk(roots, false, false, new Visitor() {
                @Override
                public boolean visit(File file) {
                    if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).contains(word)) {
                        found.add(file);
                    }
                    return true;
                }
            });
            return found;
        }

        @Override
        protected void deliver(Object result) {
            runningTask = null;
            results = (ArrayList<File>) result;
            if (listener != null) {
                listener.onSearchDone(keyword, results);
            } else {
                notifyDone();
            }
            stopSelf();
        }
    }
}
