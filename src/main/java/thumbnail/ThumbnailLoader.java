/*
 * A daemon thread takes queued remote entries one at a time and looks each up in ThumbnailCache by
 * path. On a miss it decodes eligible entries from the share and caches the result, then posts the
 * bitmap to the UI thread for the entry's row icon. Callers feed it with addItem, drop pending
 * work with clearQueue and end it with stopLoading, where the volatile stopped flag and an
 * interrupt together break the blocking take.
 */
package thumbnail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import common.ThumbnailCache;
import jcifs.smb.SmbFileInputStream;
import smbfile.SmbFileItem;

import org.test.flashtest.util.LogUtil;

/**
 * Makes the remote pane's image thumbnails on one background thread: each queued entry (up to
 * 8 MB) is read from the share, decoded at about 96 pixels, kept in ThumbnailCache and set on the
 * row icon still showing that entry. Other entries keep their type icon.
 */
public class ThumbnailLoader extends Thread {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int SIZE = 96;
    private final Activity activity;
    private final LinkedBlockingQueue<SmbFileItem> queue = new LinkedBlockingQueue<SmbFileItem>();
    private volatile boolean stopped;

    public ThumbnailLoader(Activity activity) {
        super("ThumbnailLoader");
        this.activity = activity;
        setDaemon(true);
    }

    public void addItem(SmbFileItem item) {
        // An entry already waiting is not queued twice, and nothing more is accepted after
        // stopLoading.
        if (!stopped && !queue.contains(item)) {
            queue.offer(item);
        }
    }

    public void clearQueue() {
        queue.clear();
    }

    /** Ends the thread; with wait, returns once it has ended. */
    public void stopLoading(boolean wait) {
        stopped = true;
        queue.clear();
        // The interrupt wakes a run loop blocked in take on the now empty queue, which then
        // returns.
        interrupt();
        if (wait) {
            try {
                join();
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            final SmbFileItem item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            Bitmap bitmap = ThumbnailCache.getInstance().get(item.path);
            // Decodes only on a cache miss, for entries passing the type check whose size is
            // non-zero and at most MAX_BYTES, since the whole file is read into memory first.
            if (bitmap == null && (item.fileType & 0xF0) == 16 && item.size > 0 && item.size <= MAX_BYTES) {
                bitmap = decode(item);
                if (bitmap != null) {
                    ThumbnailCache.getInstance().put(item.path, bitmap);
                }
            }
            // A bitmap finished after stopLoading is not shown.
            if (bitmap == null || stopped) {
                continue;
            }
            item.thumbnail = bitmap;
            final ImageView icon = item.iconRef != null ? item.iconRef.get() : null;
            if (icon != null) {
                final Bitmap shown = bitmap;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rows are reused, so the bitmap is set only while the icon's tag still
                        // holds this entry's position; otherwise the row now shows another entry.
                        if (Integer.valueOf(item.position).equals(icon.getTag())) {
                            icon.setImageBitmap(shown);
                        }
                    }
                });
            }
        }
    }

    private static Bitmap decode(SmbFileItem item) {
        try (InputStream in = new SmbFileInputStream(item.smbFile)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) item.size);
            byte[] buf = new byte[32768];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated before the
            // sample size is chosen.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            // Doubles the sample while halving again still leaves both sides at least SIZE: a
            // 1000x800 image goes 2, 4, 8 and stops because 1000/16 = 62 < 96, decoding at about
            // 125x100.
            while (opts.outWidth / (sample * 2) >= SIZE && opts.outHeight / (sample * 2) >= SIZE) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
