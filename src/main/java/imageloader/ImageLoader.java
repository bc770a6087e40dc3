package imageloader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.dalvero.zipperplus7.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's one image loader (Universal-Image-Loader, configured by ImageViewerApp). List rows ask
 * for a thumbnail with their position, which they also store under R.id.thumbImageUniversalLoader
 * on the view: a result is shown only while the view still holds that position. Besides images it
 * shows the embedded art of audio files, a frame of video files and the icon of APK files, and
 * loads an image from an open file descriptor.
 */
public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

    private static final String AUDIO = "audio:";
    private static final String VIDEO = "video:";
    private static final String APK = "apk:";

    private static volatile ImageLoader instance;

    protected ImageLoader() {
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options, int position, ImageLoadingListener listener) {
        displayImage(uri, view, options, position, null, listener);
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options, int position, ImageSize targetSize, ImageLoadingListener listener) {
        displayImage(uri, new PositionAware(view, position), options, targetSize, listener, null);
    }

    public void displayAudioThumb(String uri, ImageView view, DisplayImageOptions options, int position, ImageLoadingListener listener) {
        displayImage(AUDIO + uri, view, options, position, listener);
    }

    public void displayVideoThumb(String uri, ImageView view, DisplayImageOptions options, int position, ImageLoadingListener listener) {
        displayImage(VIDEO + uri, view, options, position, listener);
    }

    /** The icon is read from the package file at path; apkInfo and packageManager may be null. */
    public void displayApkIcon(Object apkInfo, PackageManager packageManager, String path, ImageView view, DisplayImageOptions options, int position, ImageLoadingListener listener) {
        displayImage(APK + path, view, options, position, listener);
    }

    /** Like loadImage, reading the image from fd (a content whose Uri has no file path). */
    public void loadImageFromDescriptor(String uri, FileDescriptor fd, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        loadImage(uri, targetSize, new DisplayImageOptions.Builder().cloneFrom(options).extraForDownloader(fd).build(), listener);
    }

    /** An ImageView that takes a result only while it still shows the row it was asked for. */
    public static class PositionAware extends ImageViewAware {
        private final int position;

        public PositionAware(ImageView view, int position) {
            super(view);
            this.position = position;
        }

        @Override
        public boolean setImageDrawable(Drawable drawable) {
            return isCurrent() && super.setImageDrawable(drawable);
        }

        @Override
        public boolean setImageBitmap(Bitmap bitmap) {
            return isCurrent() && super.setImageBitmap(bitmap);
        }

        private boolean isCurrent() {
            View view = getWrappedView();
            Object tag = view == null ? null : view.getTag(R.id.thumbImageUniversalLoader);
            return tag == null || tag.equals(position);
        }
    }

    /** Reads the loader's own sources: descriptors, audio art, video frames and APK icons. */
    public static class MediaDownloader extends BaseImageDownloader {

        public MediaDownloader(Context context) {
            super(context);
        }

        @Override
        public InputStream getStream(String imageUri, Object extra) throws IOException {
            if (extra instanceof FileDescriptor) {
                // a duplicate, so that the decoder may close and reopen the stream from the start
                FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup((FileDescriptor) extra));
                in.getChannel().position(0);
                return in;
            }
            return super.getStream(imageUri, extra);
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            Bitmap bitmap;
            if (imageUri.startsWith(APK)) {
                bitmap = apkIcon(imageUri.substring(APK.length()));
            } else if (imageUri.startsWith(AUDIO) || imageUri.startsWith(VIDEO)) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, Uri.parse(imageUri.substring(AUDIO.length())));
                    if (imageUri.startsWith(AUDIO)) {
                        byte[] art = retriever.getEmbeddedPicture();
                        if (art == null) {
                            throw new IOException("No embedded picture: " + imageUri);
                        }
                        return new ByteArrayInputStream(art);
                    }
                    bitmap = retriever.getFrameAtTime();
                } catch (RuntimeException e) {
                    throw new IOException(e);
                } finally {
                    retriever.release();
                }
            } else {
                return super.getStreamFromOtherSource(imageUri, extra);
            }
            if (bitmap == null) {
                throw new IOException("No thumbnail: " + imageUri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return new ByteArrayInputStream(out.toByteArray());
        }

        private Bitmap apkIcon(String path) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info == null || info.applicationInfo == null) {
                return null;
            }
            ApplicationInfo app = info.applicationInfo;
            app.sourceDir = path;
            app.publicSourceDir = path;
            Drawable icon = app.loadIcon(pm);
            if (icon instanceof BitmapDrawable) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 96;
            int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 96;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, w, h);
            icon.draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
