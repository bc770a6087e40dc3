/*
 * Shows one page of a TIFF file in a zoomable image view. newInstance packs the options, page,
 * angle, path and size limit into arguments that onCreate reads back, while the rotation listener
 * is kept only as a weak reference. After onCreateView wires the views, onActivityCreated decodes
 * the page on a background thread, downsampling it to the limit, and posts the bitmap to the UI
 * thread. The destroyed flag and the activity state are checked on both threads, so work stops
 * once either is going away.
 */
package photoviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageRotationListener;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class PhotoPageFragment extends Fragment implements View.OnClickListener {
    private int imageAngle = -1;
    private WeakReference listener;

    /**
     * Atomic because onDestroy sets it on the main thread while the background decode task reads
     * it.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    private boolean isUnavailable() {
        return destroyed.get() || getActivity() == null || getActivity().isFinishing();
    }

    private ImageView rotateButton;
    private TextView zoomLabel;
    private TouchImageView imageView;

    private TiffBitmapFactory.Options bitmapOptions;
    private int position;
    private String filePath;
    private int bitmapSize;

    public static PhotoPageFragment newInstance(
            ImageRotationListener listener, TiffBitmapFactory.Options options, int pos,
            int imageAngle,
            String filePath,
            int bitmapSize
    ) {
        PhotoPageFragment fragment = new PhotoPageFragment();
        // The listener is not stored in the arguments, so a fragment the system rebuilds from its
        // arguments has none, and rotations are then not reported.
        fragment.listener = new WeakReference(listener);

        Bundle args = new Bundle();
        args.putSerializable("extra_bitmap_options", options);
        args.putInt("extra_position", pos);
        args.putInt("extra_image_angle", imageAngle);
        args.putString("extra_file_path", filePath);
        args.putInt("extra_bitmap_size", bitmapSize);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Call only after onCreateView, since the label is null before that.
     */
    public void setZoomText(String zoomText) {
        zoomLabel.setText(zoomText);
    }

    public void setControlsVisible(boolean show) {
        if (show) {
            // Visibility is changed only when it differs, so repeated calls with the same value do
            // no view work.
            if (zoomLabel.getVisibility() != View.VISIBLE) {
                zoomLabel.setVisibility(View.VISIBLE);
            }
            if (rotateButton.getVisibility() != View.VISIBLE) {
                rotateButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (zoomLabel.getVisibility() != View.INVISIBLE) {
                zoomLabel.setVisibility(View.INVISIBLE);
            }
            if (rotateButton.getVisibility() != View.INVISIBLE) {
                rotateButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (StringUtils.isNotNull(filePath)) {
            ImageViewerApp.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (isUnavailable()) {
                        return;
                    }

                    try {
                        File f = new File(filePath);
                        if (f.exists()) {
                            int maxWidth = bitmapSize, maxHeight = bitmapSize;
                            // The page position selects which TIFF directory is decoded; the first
                            // decode fills outWidth and outHeight, which drive the sample size.
                            bitmapOptions.inDirectoryNumber = position;
                            bitmapOptions.inJustDecodeBounds = true;

                            TiffBitmapFactory.decodeFile(f, bitmapOptions);
                            int dirCnt = bitmapOptions.outCurDirectoryNumber;
                            int imageWidth = bitmapOptions.outWidth, imageHeight = bitmapOptions.outHeight;
                            int inSampleSize = 1;

                            // inSampleSize doubles while both half-dimensions still exceed the
                            // limit. Example: with a limit of 1000, a 4000x3000 page gives halves
                            // of 2000x1500. At 1 both exceed 1000, so it becomes 2; then 1000 is
                            // not above 1000, so it stays 2 and a 2000x1500 bitmap is decoded.
                            if (imageHeight > maxHeight || imageWidth > maxWidth) {
                                final int halfHeight = imageHeight / 2;
                                final int halfWidth = imageWidth / 2;

                                while ((halfHeight / inSampleSize) > maxHeight
                                        && (halfWidth / inSampleSize) > maxWidth) {
                                    inSampleSize *= 2;
                                }
                            }

                            // The real decode turns bounds-only mode off and applies the sample
                            // size and memory limit to the same shared options object.
                            bitmapOptions.inJustDecodeBounds = false;
                            bitmapOptions.inSampleSize = inSampleSize;
                            bitmapOptions.inAvailableMemory = 20000000; //20M

                            Bitmap bmp = TiffBitmapFactory.decodeFile(f, bitmapOptions);

                            if (bmp != null && !bmp.isRecycled()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because the fragment may have been
                                        // destroyed while the decode ran.
                                        if (isUnavailable()) {
                                            return;
                                        }

                                        imageView.setImageBitmap(bmp, imageAngle);
                                    }
                                });
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure, decode errors included, is only logged, and the view is
                        // left without an image.
                        LogUtil.e(e);
                    }

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (rotateButton == v) {
            if (listener != null && listener.get() != null) {
                imageAngle = imageView.getAngle();
                // Each tap adds 90 degrees and wraps at 360, so 270 becomes 0. The new angle goes
                // to the view and is reported with this page's position; nothing happens if the
                // listener is gone.
                imageAngle = (imageAngle + 90) % 360;
                imageView.setAngle(imageAngle);
                ((ImageRotationListener) listener.get()).onImageRotated(imageAngle, this.position);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            bitmapOptions = (TiffBitmapFactory.Options) getArguments().getSerializable("extra_bitmap_options");
            position = getArguments().getInt("extra_position");
            // A missing angle reads as -1.
            imageAngle = getArguments().getInt("extra_image_angle", -1);
            filePath = getArguments().getString("extra_file_path");
            bitmapSize = getArguments().getInt("extra_bitmap_size");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.show_album_detailpage_fast_fragment, container, false);

        imageView = rootView.findViewById(R.id.imageView);
        rotateButton = rootView.findViewById(R.id.rotateIv);
        zoomLabel = rootView.findViewById(R.id.zoomValueTv);

        rotateButton.setOnClickListener(this);
        imageView.setPosition(position);
        // 부모 뷰도 터치 이벤트를 가로챌 수 있게 한다
        imageView.setAllowParentTouchIntercept(true);

        // The rotate button starts hidden while the zoom label starts shown; setControlsVisible
        // changes both later.
        rotateButton.setVisibility(View.INVISIBLE);
        zoomLabel.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageView != null) {
            // The flag is set only when a view was created, and it stops pending background and
            // UI-thread work from touching the view; the drawable callback is detached before the
            // image is cleared.
            destroyed.set(true);
            
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
    }
}
