/*
 * Lets the user pick which of the passed-in images go into an animated GIF, preview it and save
 * it. onCreate pairs the "image_ids" and "image_thumb_urls" extras into ImageItem entries held in
 * imageItems, which the horizontal thumbnail list, the preview and saveGif all read. Tapping a
 * thumbnail flips its selected flag and calls updatePreview, which animates the selected images
 * and enables the done button only while at least two are selected. The seek bar sets the frame
 * delay for both the preview and the encoder. saveGif encodes into the public Pictures folder,
 * looks the new file up in the media store and returns its id, path and the ids used.
 */
package dranoto.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import helper.FileUris;
import helper.GifEncoder;
import helper.MediaPathHelper;

import com.devsmart.android.ui.HorizontalListView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.GifEncPreview;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;

public class GifEditActivity extends MyActivity {

    private final String className = getClass().getCanonicalName();
    private final int maxImageCount = 15;
    private final int minImageCount = 2;
    private ProgressDialog progressDialog;

    private HorizontalListView imageList;
    private ImageListAdapter adapter;
    /**
     * Kept in the order of the intent extras; the adapter position, the number shown on each
     * thumbnail and the frame order in the preview and saved GIF all follow this order.
     */
    private ArrayList<ImageItem> imageItems = new ArrayList<>();
    /**
     * Side length in pixels of one square thumbnail, worked out once in onCreate from the screen
     * width and the column count.
     */
    private int thumbSize = 0;
    private GifEncPreview preview;
    private SeekBar delaySeekBar;
    private DisplayImageOptions imageOptions;

    private ImageButton backButton;
    private Button doneButton;
    /**
     * One candidate frame: the media store id used to find the full image, the thumbnail file
     * shown in the list, and whether the frame is included.
     */
    class ImageItem implements Serializable {
        boolean selected;
        String imageId;
        File file;

        public ImageItem(String imgId, File file, boolean selected) {
            this.imageId = imgId;
            this.file = file;
            this.selected = selected;
        }
    }

    /**
     * Not cancelable, so the user cannot leave it while encoding runs; it stays up until
     * dismissProgressDialog is called from one of the encoder callbacks.
     */
    private void showProgressDialog() {
        progressDialog = ProgressDialogX.show(GifEditActivity.this, "", getString(
                R.string.msg_wait_a_moment));
        progressDialog.setCancelable(false);
    }

    // Maps seek bar progress 0..14 to a frame delay of 1000..100 ms
    private int getFrameDelay() {
        // Integer arithmetic, so fractions are dropped: the starting progress 7 gives 7 * 900 / 14
        // + 100 = 550 ms, and progress 14 gives the fastest rate of 100 ms.
        return (14 - delaySeekBar.getProgress()) * 900 / 14 + 100;
    }

    /**
     * The first preview waits until the preview view has been laid out, so that it starts with a
     * real size instead of zero.
     */
    private void addLayoutListener() {
        preview.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    updatePreview();
                    // Removal comes after updatePreview, so if updatePreview throws, the listener
                    // stays attached and tries again on the next layout pass.
                    preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_edit);
        setTitle(R.string.mgif_edit_gif_title);
        Intent i = getIntent();
        if (i == null) {
            finish();
            return;
        }
        ArrayList<String> imageIds = i.getStringArrayListExtra("image_ids");
        final ArrayList<String> imagePaths = i.getStringArrayListExtra("image_thumb_urls");

        // The two lists are matched by index, so both must be present, non-empty and the same
        // length, or the activity closes straight away.
        if (imageIds == null || imageIds.size() <= 0 || imagePaths == null || imagePaths.size() <= 0 || imageIds.size() != imagePaths.size()) {
            finish();
            return;
        }
        // At least four columns, otherwise half the image count rounded up: 9 images give (9 + 1)
        // / 2 = 5 columns and 3 images give 4.
        int column = Math.round((imageIds.size() + 1) / 2);
        if (column < 4) {
            column = 4;
        }
        int displaySize = (int) ScreenUtil.getScreenWidth(GifEditActivity.this);
        int scrollbarSize = (int) ScreenUtil.convertDpToPixel(30);
        // For example, a 1080 px wide screen where 30 dp is 90 px, with 4 columns, gives (1080 -
        // 90) / 4 = 247 px per thumbnail.
        thumbSize = (displaySize - scrollbarSize) / column;

        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneButton = findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGif();
            }
        });

        delaySeekBar = findViewById(R.id.sb_delay);
        preview = findViewById(R.id.gifEncPreview);
        imageList = findViewById(R.id.rv_image);
        // Set before the change listener is attached, so this initial value does not trigger
        // updatePreview.
        delaySeekBar.setProgress(7);

        // More than four images gets a list two thumbnails tall; four or fewer get a single row's
        // height.
        if (imageIds.size() > 4) {
            imageList.getLayoutParams().height = thumbSize * 2;
        } else {
            imageList.getLayoutParams().height = thumbSize;
        }
        adapter = new ImageListAdapter();
        imageList.setAdapter(adapter);
        for (int nn = 0; nn < imageIds.size(); nn++) {
            // Every image starts selected, so the first preview uses all of them.
            ImageItem imageItem = new ImageItem(imageIds.get(nn), new File(imagePaths.get(nn)), true);
            imageItems.add(imageItem);
        }
        adapter.notifyDataSetChanged();

        // Thumbnails are populated before the layout listener runs, so the first updatePreview
        // finds every item selected.
        addLayoutListener();

        delaySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports the delay in seconds once the drag ends, for example 550 ms is shown as
                // 0.55.
                int delay = getFrameDelay();
                ToastUtil.show(GifEditActivity.this, getString(R.string.mgif_gif_speed_seconds, String.valueOf(delay / 1000.0)), Toast.LENGTH_SHORT);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int arg1, boolean arg2) {
                // Runs on every step while dragging, so the preview restarts with the new delay
                // each time.
                updatePreview();
            }
        });

        imageOptions = new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gif_image_error).cacheInMemory(true).cacheOnDisk(true).build();

    }

    /**
     * Builds the frame list from the selected items, shows the blocking dialog and hands encoding
     * to GifEncoder; the listener methods below dismiss the dialog and either return the result or
     * show an error.
     */
    private void saveGif() {
        final ArrayList<String> selectedIds = new ArrayList<>();
        ArrayList<File> selectedList = new ArrayList<>();
        for (int i = 0; i < imageItems.size(); i++) {
            ImageItem item = imageItems.get(i);
            if (item.selected) {
                // The encoder gets the full image resolved from the media store id, not the
                // thumbnail file, and items whose file no longer exists are silently left out.
                File file = new File(MediaPathHelper.getImagePath(GifEditActivity.this, item.imageId));
                if (file.exists()) {
                    selectedList.add(file);
                    selectedIds.add(item.imageId);
                }
            }
        }
        // The check counts only files that exist, so this can return with no feedback even while
        // the done button is enabled.
        if (selectedList.size() < 2) {
            return;
        }
        showProgressDialog();

        // The millisecond timestamp in the name gives each save its own file in the shared
        // Pictures directory.
        final File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "image__" + System.currentTimeMillis() + ".gif");
        GifEncoder enc = new GifEncoder();
        enc.encode(selectedList, getFrameDelay(), outputFile, new GifEncoder.EncodeListener() {

            @Override
            public void onComplete(final boolean isSuccess) {
                try {
                    Uri uri = null;
                    if (isSuccess) {
                        try {
                            uri = FileUris.getMediaUri(outputFile);
                        } catch (InterruptedException e) {
                            LogUtil.e(e);
                        }
                    }

                    if (uri == null) {
                        // Returning here still runs the finally block below, which dismisses the
                        // dialog, after the failure toast has been posted.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing())
                                    return;
                                ToastUtil.show(GifEditActivity.this, R.string.mgif_gif_complete_failed, Toast.LENGTH_SHORT);
                            }
                        });
                        return;
                    }
                    String imgId = null;
                    String filepath = null;
                    // The last URI segment is taken as the new media store id.
                    imgId = uri.getLastPathSegment();
                    try {
                        // Reads the DATA column of the first row to get the file system path of
                        // the saved GIF; after any exception the path stays null, so the failure
                        // toast below is shown.
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        cursor.moveToNext();
                        final int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        filepath = cursor.getString(idx);
                        cursor.close();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    if (isFinishing())
                        return;

                    final String imageId = imgId;
                    final String imagePath = filepath;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;
                            dismissProgressDialog();
                            // Success also needs a non-empty id and path before the result is
                            // returned.
                            if (!isSuccess || !StringUtils.isNotNull(imageId) || !StringUtils.isNotNull(imagePath)) {
                                ToastUtil.show(GifEditActivity.this, R.string.mgif_gif_complete_failed, Toast.LENGTH_SHORT);
                                return;
                            }
                            Intent intent = new Intent();
                            intent.putExtra("image_id", imageId);
                            intent.putExtra("image_path", imagePath);
                            // The caller also gets the ids of the frames actually used, which
                            // leaves out selected items whose file was missing.
                            intent.putStringArrayListExtra("selected_image_ids", selectedIds);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                } finally {
                    // Ensures the dialog is dismissed on every path out of the try block,
                    // including the early returns; a second dismissal does nothing because
                    // dismissProgressDialog clears the field.
                    if (isFinishing())
                        return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                        }
                    });
                }
            }

            @Override
            public void onError() {
                // Encoder failure: dismiss the dialog and show an error, unless the activity is
                // already closing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())
                            return;
                        dismissProgressDialog();
                        ToastUtil.show(GifEditActivity.this, R.string.mgif_gif_complete_err, Toast.LENGTH_SHORT);
                    }
                });
            }

            // Progress is not shown; the dialog only says to wait.
            @Override
            public void onProgress(int i, int setTotalCount) {
            }
        });
    }

    /**
     * Called after the first layout, on every delay change and on every selection toggle; it reads
     * the current selection, sets the done button and either restarts or stops the preview
     * animation.
     */
    private void updatePreview() {
        final ArrayList<File> selectedList = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < imageItems.size(); i++) {
            ImageItem item = imageItems.get(i);
            if (item.selected) {
                count++;
                // Paths here are not checked for existence, unlike in saveGif, so the count can
                // include images that saveGif later drops.
                selectedList.add(new File(MediaPathHelper.getImagePath(GifEditActivity.this, item.imageId)));
            }
        }
        if (count >= 2) {
            if (!doneButton.isEnabled()) {
                doneButton.setEnabled(true);
            }
            // The 100 ms delay lets the list refresh before the preview reloads; the delay is read
            // again inside the runnable, so it uses the latest seek bar position.
            preview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preview.setImageFileList(selectedList);
                    preview.startPreview(getFrameDelay());
                }
            }, 100);
        } else {
            if (doneButton.isEnabled()) {
                doneButton.setEnabled(false);
            }
            // With fewer than two frames there is nothing to animate, so the preview stops.
            preview.stopPreview();
        }
    }

    /**
     * Feeds imageItems to the horizontal list and also handles thumbnail taps, because it is set
     * as every photo's click listener.
     */
    class ImageListAdapter extends BaseAdapter implements OnClickListener {
        private final int viewType = 1;

        class ItemViewHolder {
            ViewGroup root;
            ImageView photo;
            TextView countText;
        }

        /**
         * Set by onClick so that the next getCount triggers one extra notifyDataSetChanged;
         * getCount clears it first, which keeps this from repeating forever.
         */
        private AtomicBoolean dirty = new AtomicBoolean(false);

        @Override
        public int getCount() {
            if (dirty.get()) {
                dirty.set(false);
                notifyDataSetChanged();
            }
            return imageItems.size();
        }

        @Override
        public Object getItem(int i) {
            // An out-of-range position yields null, and getView then leaves the recycled view as
            // it was.
            if (i < 0 || i >= imageItems.size())
                return null;
            return imageItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            return viewType;
        }

        /**
         * Reuses the row's view holder when a recycled view is passed in, then puts the current
         * item's number, selected state, click tag and image into it.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ImageItem curItem = null;
            final ItemViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.gif_item_gif_edit_image, parent, false);
                holder = new ItemViewHolder();
                holder.root = convertView.findViewById(R.id.vg_root);
                holder.photo = convertView.findViewById(R.id.iv_photo);
                holder.countText = convertView.findViewById(R.id.tv_count);

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            curItem = (ImageItem) getItem(pos);
            if (curItem != null) {
                // The number shown is 1-based and marks the frame order; its selected state shows
                // whether the frame is included.
                holder.countText.setText(Integer.toString(pos + 1));
                holder.countText.setSelected(curItem.selected);

                // The position is stored on the image view because a recycled view may show a
                // different item each time; onClick reads it back.
                holder.photo.setTag(R.id.iv_photo, Integer.valueOf(pos));
                holder.photo.setOnClickListener(adapter);

                // Clears what a recycled view showed before, until the loader replaces it.
                holder.photo.setImageResource(R.drawable.file_img_icon);

                // Loads the thumbnail file when it exists, otherwise the media store content URI
                // built from the image id.
                if (curItem.file.exists()) {
                    Uri uri = Uri.fromFile(curItem.file);
                    ImageLoader.getInstance().displayImage(uri.toString(), holder.photo, imageOptions);
                } else {
                    Uri imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, curItem.imageId);
                    ImageLoader.getInstance().displayImage(imgUri.toString(), holder.photo, imageOptions);
                }
            }
            return convertView;
        }

        /**
         * Flips the tapped item's selection, refreshes the list and rebuilds the preview; a
         * missing or out-of-range tag still refreshes but changes nothing.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.iv_photo) {
                if (imageItems != null) {
                    Object objPos = v.getTag(R.id.iv_photo);
                    if (objPos != null && objPos instanceof Integer) {
                        int position = ((Integer) objPos).intValue();
                        if (position >= 0 && position < imageItems.size()) {
                            ImageItem item = (ImageItem) imageItems.get(position);
                            item.selected = !item.selected;
                            imageItems.set(position, item);
                        }
                    }
                    dirty.set(true);
                    notifyDataSetChanged();
                    updatePreview();
                }
            }
        }
    }

    /**
     * Safe to call more than once: it does nothing unless a dialog is showing, and the field is
     * cleared after dismissal.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
