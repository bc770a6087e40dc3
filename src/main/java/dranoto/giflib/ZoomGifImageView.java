package dranoto.giflib;

import android.content.Context;
import android.graphics.Movie;
import android.util.AttributeSet;

/**
 * The GIF view of the full-screen GIF viewer: it takes the file's bytes and plays them; a zoom
 * attacher scales it through the image view's matrix.
 */
public class ZoomGifImageView extends GifImageView {
    private OnGifImageLoadListener loadListener;

    public ZoomGifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGifImageLoadListener(OnGifImageLoadListener listener) {
        loadListener = listener;
    }

    public Movie getMovie() {
        return movie;
    }

    /** Decodes the GIF; the listener hears when it is ready. */
    public void setMovieBytes(byte[] bytes) {
        if (!setMovie(Movie.decodeByteArray(bytes, 0, bytes.length))) {
            throw new IllegalArgumentException("not a readable GIF");
        }
        if (loadListener != null) {
            loadListener.onLoaded();
        }
    }

    public void startMovie() {
        startAnimation();
    }

    public void stopMovie() {
        stopAnimation();
    }

    public void releaseMovie() {
        clear();
    }
}
