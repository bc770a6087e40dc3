package dranoto.giflib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Plays a GIF (android.graphics.Movie): each frame is drawn into one picture that the image view
 * shows, so the view's own scaling and matrix apply to the animation.
 */
public class GifImageView extends AppCompatImageView {

    /** Told once a GIF has been decoded. */
    public interface OnGifImageLoadListener {
        void onLoaded();
    }

    protected Movie movie;
    private Bitmap frame;
    private Canvas frameCanvas;
    private long startTime;
    private boolean playing;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!playing || movie == null) {
                return;
            }
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            drawFrame((int) ((SystemClock.uptimeMillis() - startTime) % duration));
            postDelayed(this, 40);
        }
    };

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the GIF from its first frame; false when it cannot be read. */
    protected boolean setMovie(Movie movie) {
        stopAnimation();
        this.movie = movie;
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return false;
        }
        frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frame);
        drawFrame(0);
        setImageBitmap(frame);
        return true;
    }

    private void drawFrame(int time) {
        frame.eraseColor(0);
        movie.setTime(time);
        movie.draw(frameCanvas, 0, 0);
        invalidate();
    }

    protected void startAnimation() {
        if (movie == null || playing) {
            return;
        }
        playing = true;
        startTime = SystemClock.uptimeMillis();
        post(nextFrame);
    }

    public void stopAnimation() {
        playing = false;
        removeCallbacks(nextFrame);
    }

    /** Drops the GIF and its picture. */
    public void clear() {
        stopAnimation();
        setImageDrawable(null);
        movie = null;
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }
}
