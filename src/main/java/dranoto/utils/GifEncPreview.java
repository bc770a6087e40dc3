/*
 * Decodes each chosen file into a bitmap once, then a self-reposting runnable shows the next
 * bitmap every delay milliseconds, wrapping from the last bitmap to the first.
 */
package dranoto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import helper.GifEncoder;

/**
 * Plays pictures one after another, as the GIF made from them will: setImageFileList gives the
 * frames, startPreview shows them in turn every delay ms until stopPreview.
 */
public class GifEncPreview extends AppCompatImageView {
    private final List<File> files = new ArrayList<>();
    private final List<Bitmap> frames = new ArrayList<>();
    private int index;
    private int delay;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (frames.isEmpty()) {
                return;
            }
            // Wraps around: with 3 frames, index 2 becomes 0.
            index = (index + 1) % frames.size();
            setImageBitmap(frames.get(index));
            // Posts itself again, so the cycle runs until its callbacks are removed.
            postDelayed(this, delay);
        }
    };

    public GifEncPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setImageFileList(List<File> list) {
        stopPreview();
        files.clear();
        files.addAll(list);
        frames.clear();
        // Before layout the width and height are 0, so frames are decoded for a 64-pixel side.
        int side = Math.max(64, Math.max(getWidth(), getHeight()));
        for (File f : files) {
            Bitmap b = GifEncoder.decode(f, side);
            // Files that cannot be decoded are dropped, so frame positions may differ from file
            // positions.
            if (b != null) {
                frames.add(b);
            }
        }
        index = 0;
        setImageBitmap(frames.isEmpty() ? null : frames.get(0));
    }

    public void startPreview(int delayMs) {
        // Removes any pending step first, so a second start does not run two cycles.
        removeCallbacks(nextFrame);
        delay = Math.max(10, delayMs);
        // Frame 0 is already shown, so the first change comes one delay later.
        postDelayed(nextFrame, delay);
    }

    public void stopPreview() {
        removeCallbacks(nextFrame);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPreview();
        super.onDetachedFromWindow();
    }
}
