/*
 * Shows a protractor over an optional background photo and keeps a text readout of the measured
 * angle. The album and camera buttons launch external activities; onActivityResult then calls
 * loadImage, which works out the photo's rotation and loads a bitmap into the touch image view
 * through the shared ImageLoader. The mode button switches the protractor between two-line and
 * triangle modes, and the choice is saved in the default SharedPreferences. The public showAngle
 * and clearAngle methods update the readout. After each change, showAngle waits one second and
 * then plays a short color pulse on the text.
 */
package tools.protractor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import ca.UriPathResolver;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Urix;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ProtactorActivity extends MyAppCompatActivity implements View.OnClickListener {

    /**
     * Posted by showAngle once angle updates stop for a second. It cancels any pulse still running
     * before starting a new default-to-blue-to-default pulse, so two animators never write the
     * same text color. The animator is stored as Object because animateTextColor returns Object
     * and returns null on failure.
     */
    class AngleColorResetTask implements Runnable {
        private Object animator;

        @Override
        public void run() {
            if (animator != null && animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).cancel();
            }
            animator = animateTextColor(defaultTextColor, Color.BLUE, angleTextView);
        }
    }

    private Toolbar toolbar;
    private Button albumButton;
    private Button cameraButton;
    private TextView angleTextView;
    private ProtactorView protractorView;
    private ImageButton modeButton;

    /**
     * Created lazily and then reused, so that removeCallbacks in showAngle can find and drop the
     * instance that is already pending.
     */
    private AngleColorResetTask angleResetTask;
    /**
     * Set to the camera output Uri before the capture starts, or to the picked item's Uri when a
     * gallery result arrives. loadImage reads it.
     */
    private Uri imageUri;
    private ParcelFileDescriptor imageDescriptor;
    private TouchImageView touchImageView;

    private DisplayImageOptions displayOptions;
    /**
     * Read in initViews before any pulse can run, so every pulse ends on the text's original
     * color.
     */
    private int defaultTextColor;

    private boolean twoLineMode;
    private final String twoLinePrefKey = "pref_is_twoline_calc_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protactor_activity);
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", imageUri);
    }

    private void closeImageDescriptor() {
        if (imageDescriptor != null) {
            try {
                imageDescriptor.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
            imageDescriptor = null;
        }
    }

    /**
     * Builds the path IMG_yyyyMMdd_HHmmss.jpg under a Zipper folder in the public pictures
     * directory. Only the folder is created here, not the file. Returns null if the folder cannot
     * be made. Locale.US keeps the timestamp digits ASCII on any device locale.
     */
    private File createImageFile() {
        String fallbackPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
        File picDir = new File(FileUtil.getExternalStoragePublicDirectoryEx(Environment.DIRECTORY_PICTURES, fallbackPath));

        File zipperDir = new File(picDir, "Zipper");

        if (!zipperDir.exists()) {
            if (!zipperDir.mkdirs()) {
                LogUtil.e("ProtactorActivity", "failed to create directory");
                return null;
            }
        }

        String sdf = "yyyyMMdd_HHmmss";
        String timeStamp = new SimpleDateFormat(sdf, Locale.US).format(new Date());
        String fileName = "IMG_" + timeStamp + ".jpg";

        File newPic = new File(zipperDir.getPath() + File.separator + fileName);

        return newPic;
    }

    /**
     * Returns null when building the Uri throws a NullPointerException, which covers the case
     * where createImageFile returned null. captureFromCamera treats null as a failure.
     */
    private Uri createOutputUri(Intent intent) {
        Uri pictureUri = null;

        try {
            File file = createImageFile();
            pictureUri = Urix.fromFile(file, intent);
        } catch (NullPointerException e) {
            // no writable target file; the caller treats null as failure
        }

        return pictureUri;
    }

    /**
     * Finds the rotation angle first. If the Uri resolves to a file path, the angle comes from
     * that path. Otherwise a read descriptor is opened, and the angle is read from the Uri below
     * API 24 or from the descriptor on 24 and up. Any exception is only logged, and loading
     * continues with angle -1 and possibly no descriptor.
     */
    private void loadImage() {
        Uri profileUri = imageUri;
        int angle = -1;
        FileDescriptor fd = null;
        String filepath = null;

        try {

            filepath = UriPathResolver.getPath(this, imageUri);

            if (StringUtils.isNotNull(filepath)) {
                angle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, filepath);
            } else {
                int apiLevel = Build.VERSION.SDK_INT;
                closeImageDescriptor();
                imageDescriptor = getContentResolver().openFileDescriptor(profileUri, "r");
                fd = imageDescriptor.getFileDescriptor();

                if (fd != null) {
                    if (apiLevel < 24) {
                        angle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, profileUri);
                    } else {
                        angle = ImageUtils.getImageValidAngle(fd);
                    }
                }

                if (fd == null) {
                    // Reached only when the opened descriptor is null. The method then stops
                    // without changing the view.
                    return;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }


        // The decode size is taken from the view's current size. The view is INVISIBLE rather than
        // GONE, so it has already been laid out.
        int w, h;
        w = touchImageView.getWidth();
        h = touchImageView.getHeight();
        ImageSize targetSize = new ImageSize(w, h);

        // The current image is replaced with a transparent drawable while the asynchronous load
        // runs.
        touchImageView.setImageResource(R.drawable.circle_menu_transparent);
        if (fd != null) {
            final int finalAngle = angle;
            // Used when there is an open descriptor, which means no file path was found. The Uri
            // string is still passed along with the descriptor.
            ImageLoader.getInstance().loadImageFromDescriptor(profileUri.toString(), fd, targetSize, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Both callbacks skip null or recycled bitmaps and pass the absolute angle to
                    // the view.
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        touchImageView.setImageBitmap(loadedImage, Math.abs(finalAngle));
                    }
                }
            });
        } else {
            final int finalAngle = angle;
            ImageLoader.getInstance().loadImage(profileUri.toString(), targetSize, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        touchImageView.setImageBitmap(loadedImage, Math.abs(finalAngle));
                    }
                }
            });
        }

    }

    /**
     * Request code 2 marks camera results in onActivityResult. imageUri is set before launch
     * because the camera writes to EXTRA_OUTPUT, and the result handler reads the photo from that
     * Uri.
     */
    private void captureFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageUri = createOutputUri(takePictureIntent);
        if (imageUri == null) {
            ToastUtil.show(this, R.string.cant_write_external_storage, Toast.LENGTH_LONG);
            return;
        }
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            // Start the image capture intent to take photo
            startActivityForResult(takePictureIntent, 2);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(this, R.string.msg_no_found_launcher);
            LogUtil.e(e);
        }
    }

    private void pickFromGallery() {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(e);
            try {
                intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e1) {
                LogUtil.e(e1);

                try {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e2) {
                    LogUtil.e(e2);
                    String msg = e2.getMessage();
                    if (msg != null) {
                        ToastUtil.show(this, R.string.msg_no_found_launcher);
                    }
                }
            }
        }
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        albumButton = findViewById(R.id.albumBtn);
        albumButton.setTypeface(null, Typeface.NORMAL);
        albumButton.setOnClickListener(this);

        cameraButton = findViewById(R.id.cameraBtn);
        cameraButton.setTypeface(null, Typeface.NORMAL);
        cameraButton.setOnClickListener(this);

        modeButton = findViewById(R.id.modeBtn);
        modeButton.setOnClickListener(this);

        angleTextView = findViewById(R.id.angleTv);
        protractorView = findViewById(R.id.protactorView);

        touchImageView = findViewById(R.id.touchIv);
        touchImageView.setVisibility(View.INVISIBLE);

        // Captured before any showAngle call can start a color animation.
        defaultTextColor = angleTextView.getCurrentTextColor();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ProtactorActivity.this);
        twoLineMode = sp.getBoolean(twoLinePrefKey, false);
        // The field already holds this value, so applyMode writes no preference here. It only
        // pushes the mode to the protractor and the button.
        applyMode(twoLineMode);

        // Applies the mode again one second later, unless the activity is finishing.
        protractorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    applyMode(twoLineMode);
                }
            }
        }, 1000);

        // Gives the error drawable for an empty Uri or a failed load. It must be built before
        // loadImage can run.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.gif_image_error).showImageOnFail(R.drawable.gif_image_error).build();
    }

    /**
     * Saves the preference only when the value actually changes, using apply so the write is
     * asynchronous. The view is always updated and redrawn. The button shows the icon of the mode
     * a tap would switch to.
     */
    private void applyMode(boolean twoLineMode) {
        if (this.twoLineMode != twoLineMode) {
            this.twoLineMode = twoLineMode;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ProtactorActivity.this);
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(twoLinePrefKey, twoLineMode);
            ed.apply();
        }

        protractorView.setTwoLineMode(twoLineMode);

        if (twoLineMode) {
            protractorView.updateCircle();
            modeButton.setImageResource(R.drawable.prot_triangle);
        } else {
            protractorView.updateAngle();
            modeButton.setImageResource(R.drawable.prot_two_line);
        }
    }

    /**
     * Animates through three keyframes, from, to and back to from, over 1000 ms, so the text ends
     * on its starting color. Returns the started animator, or null if setup threw.
     */
    private Object animateTextColor(int fromColor, int toColor, final TextView textView) {
        ValueAnimator colorAnimation;
        try {
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor, fromColor);
            colorAnimation.setDuration(1000L);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Stops color updates once the activity is finishing.
                    if (ProtactorActivity.this.isFinishing()) {
                        return;
                    }

                    textView.setTextColor((Integer) animator.getAnimatedValue());
                }

            });
            colorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }
            });

            colorAnimation.start();

            return colorAnimation;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

    public void clearAngle() {
        angleTextView.setText("");
    }

    /**
     * Formats with grouping and two decimals, for example 1234.5 becomes "1,234.50". The view's
     * tag holds the last formatted text. An identical value returns early, leaving the text alone
     * and not delaying the pending pulse.
     */
    public void showAngle(double angle) {
        DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
        String txt = decimalFormat.format(angle);

        Object tag = angleTextView.getTag();
        if (tag != null && tag instanceof String) {
            String tagText = (String) tag;
            if (txt.equals(tagText)) {
                return;
            }
        }

        if (twoLineMode) {
            // Adds the supplementary angle. For example, 60 gives "60.00˚ (120.00˚)", and the
            // absolute value makes 200 give 20.00.
            String second = decimalFormat.format(Math.abs(180.0f - angle));
            String txt2 = txt + "˚ (" + second + "˚)";
            SpannableString str = new SpannableString(txt2);
            int txtSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, ImageViewerApp.instance.getResources().getDisplayMetrics());
            // The 20sp size applies from the end of the main number to the end of the text, which
            // covers the first degree sign and the part in parentheses.
            str.setSpan(new AbsoluteSizeSpan(txtSize), txt.length(), txt2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            angleTextView.setText(str);
        } else {
            String txt2 = txt + "˚";
            angleTextView.setText(txt2);
        }
        angleTextView.setTag(txt);

        if (angleResetTask == null) {
            angleResetTask = new AngleColorResetTask();
        }

        // Debounces the pulse. Each new value removes the pending task and posts it again, so the
        // pulse runs only once, one second after the last change.
        angleTextView.removeCallbacks(angleResetTask);

        angleTextView.postDelayed(angleResetTask, 1000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result. data is not read because the photo was written to imageUri. The view is
        // made visible right after the asynchronous load starts.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            LogUtil.i("ProtactorActivity", "Capture result OK");
            try {
                loadImage();
                touchImageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            LogUtil.i("ProtactorActivity", "Select result OK");
            try {
                // A null data intent throws here, and the catch below logs it.
                imageUri = data.getData();
                loadImage();
                touchImageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.albumBtn) {
            pickFromGallery();
        } else if (id == R.id.cameraBtn) {
            captureFromCamera();
        } else if (id == R.id.modeBtn) {
            // Toggles based on the protractor's own mode rather than the twoLineMode field.
            if (protractorView.getTwoLineMode()) {
                applyMode(false);
            } else {
                applyMode(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        closeImageDescriptor();
        super.onDestroy();
    }

}
