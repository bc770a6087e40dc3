package org.test.flashtest;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import imageloader.ImageLoader;

/**
 * The application (android:name in the manifest): the running instance and its context for code
 * that has none at hand, a main-thread handler, one background executor, the state that screens
 * share across starts, and the image loader, configured once here.
 */
public class ImageViewerApp extends Application {

    public static ImageViewerApp instance;
    public static Context appContext;
    /** The app's private files folder; the per-folder view settings are kept under it. */
    public static File storageRoot;
    /** The map tools' cache of archive verdicts, opened by the first screen that needs it. */
    public static org.test.flashtest.minecraft.db.CraftDbControl craftDbControl;
    /** Set once the start page has checked for root access in this process. */
    public static final AtomicBoolean rootChecked = new AtomicBoolean(false);
    /** True while the start page is between its create and destroy. */
    public static final AtomicBoolean startPageRunning = new AtomicBoolean(false);

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public final Handler handler = new Handler(Looper.getMainLooper());

    private org.test.flashtest.browser.BookmarkStore bookmarkStore;

    public static ImageViewerApp getInstance() {
        return instance;
    }

    /** The file browser's folder bookmarks. */
    public synchronized org.test.flashtest.browser.BookmarkStore getImageDataHelper() {
        if (bookmarkStore == null) {
            bookmarkStore = new org.test.flashtest.browser.BookmarkStore(this);
        }
        return bookmarkStore;
    }

    /** Runs work off the main thread. */
    public static Executor getExecutor() {
        return executor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        storageRoot = getFilesDir();
        // audio art, video frames and APK icons come through the loader's own downloader
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new ImageLoader.MediaDownloader(this))
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .build());
    }
}
