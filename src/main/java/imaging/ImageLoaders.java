package imaging;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options of the thumbnails that the image loader makes from audio files (embedded art)
 * and video files (a frame). Making one is slow, so it is kept in memory and on disk; the row's
 * type icon stays when the file has none.
 */
public class ImageLoaders {

    public static DisplayImageOptions createAudioOptions() {
        return mediaOptions();
    }

    public static DisplayImageOptions createVideoOptions() {
        return mediaOptions();
    }

    private static DisplayImageOptions mediaOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
