package common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The remote pane's thumbnails by the entry's URL path, the most recent 64 kept; the pane clears
 * it when it opens another folder.
 */
public class ThumbnailCache {
    private static final ThumbnailCache instance = new ThumbnailCache();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(64);

    public static ThumbnailCache getInstance() {
        return instance;
    }

    public Bitmap get(String path) {
        return cache.get(path);
    }

    public void put(String path, Bitmap bitmap) {
        cache.put(path, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
