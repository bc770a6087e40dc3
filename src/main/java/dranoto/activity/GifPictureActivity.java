/*
 * Shows one saved GIF full screen and lets the user share it. onCreate starts a LoadGifTask for
 * the first id in "image_ids", which reads the whole file into memory off the main thread and
 * hands the bytes to the zoomable GIF view. The loading spinner stays visible until the movie
 * loads or loading fails. The share button works only after the task has found the file, because
 * it sends gifFile. onDestroy cancels the task and stops and releases the views and player.
 */
package dranoto.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import helper.MediaPathHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import dranoto.giflib.GifImageView;
import dranoto.giflib.ZoomGifImageView;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Urix;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GifPictureActivity extends MyActivity implements OnClickListener {

    private ZoomGifImageView gifView;
    private GifImageView animView;
    private ImageView imageView;
    private ProgressBar loadingBar;
    private ImageButton shareButton;
    private ImageButton cancelButton;
    private LoadGifTask loadTask;
    private File gifFile;
    private PhotoViewAttacher gifPlayer;

    /**
     * done is set once the result has been handled or the load has been cancelled, so cancelLoad
     * and showGif each act only once.
     */
    class LoadGifTask extends AsyncTask<Void, Void, byte[]> {
        boolean done = false;
        String imageId;

        LoadGifTask(String imgId) {
            this.imageId = imgId;
        }

        /**
         * Checked both before reading and before touching views, so a closing activity or a
         * cancelled task leaves the UI alone.
         */
        boolean shouldStop() {
            return done || isCancelled() || GifPictureActivity.this.isFinishing();
        }

        /**
         * Resolves the id to a file path and reads the whole file in one array; a missing file, an
         * I/O error or running out of memory all return null.
         */
        protected byte[] readGifBytes(Void... arg0) {
            if (shouldStop())
                return null;
            File imgFile = new File(MediaPathHelper.getImagePath(GifPictureActivity.this, imageId));
            if (!imgFile.exists())
                return null;
            try {
                // Recorded before the read, so sharing works even if reading the bytes fails.
                gifFile = imgFile;
                RandomAccessFile randomAccessFile = new RandomAccessFile(imgFile, "r");
                try {
                    // The buffer is sized from the file length, so very large files can throw
                    // OutOfMemoryError, which is caught below.
                    byte[] readBytes = new byte[(int) randomAccessFile.length()];
                    randomAccessFile.read(readBytes);
                    return readBytes;
                } finally {
                    randomAccessFile.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } catch (OutOfMemoryError e2) {
                LogUtil.e(e2);
            }
            return null;
        }

        /**
         * Runs on the main thread with the background result; if the task should stop it only
         * marks itself done and leaves the views unchanged.
         */
        protected void showGif(byte[] fileData) {
            super.onPostExecute(fileData);
            if (shouldStop())
                done = true;
            else {
                done = true;
                if (fileData != null) {
                    gifView.setOnGifImageLoadListener(new GifImageView.OnGifImageLoadListener() {
                        @Override
                        public void onLoaded() {
                            if (!isFinishing()) {
                                try {
                                    // A movie reporting zero width and zero height is treated as
                                    // unreadable and its view is hidden.
                                    if (gifView.getMovie().width() == 0 && gifView.getMovie().height() == 0) {
                                        loadingBar.setVisibility(View.GONE);
                                        gifView.setVisibility(View.GONE);
                                    } else {
                                        loadingBar.setVisibility(View.GONE);
                                        gifView.setVisibility(View.VISIBLE);
                                        gifPlayer = new PhotoViewAttacher(gifView);
                                        gifPlayer.update();
                                        gifView.requestLayout();
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                            }
                        }
                    });
                    try {
                        // Errors while setting the bytes are only logged; startMovie still runs
                        // afterwards.
                        gifView.setMovieBytes(fileData);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    gifView.startMovie();
                } else
                    loadingBar.setVisibility(View.GONE);
            }
        }

        /**
         * cancel(false) does not interrupt a read in progress; AsyncTask then skips onPostExecute
         * for a cancelled task, so the bytes are never shown.
         */
        public void cancelLoad() {
            if (!done) {
                done = true;
                cancel(false);
                loadingBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return readGifBytes(params);
        }

        @Override
        protected void onPostExecute(byte[] bs) {
            showGif(bs);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the file with the system chooser as an image stream; the URI comes from Urix, and it
     * is also attached as clip data when Urix.mustUseUrix returns true.
     */
    private void shareFile(File shareFile) {
        Intent shareIntent = new Intent();
        Uri targetFileUri = Urix.fromFile(shareFile, shareIntent);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, targetFileUri);
        if (Urix.mustUseUrix()) {
            shareIntent.setClipData(ClipData.newRawUri("", targetFileUri));
        }
        shareIntent.setType("image/*");
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    @Override
    public void onClick(View v) {
        if (v == shareButton) {
            // gifFile stays null until the load task has found the file, so an early tap does
            // nothing.
            if (gifFile != null)
                shareFile(gifFile);
        } else if (v == cancelButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_picture);
        Intent i = getIntent();
        if (i == null) {
            finish();
            return;
        }
        ArrayList<String> imageIds = i.getStringArrayListExtra("image_ids");

        // Without at least one id there is nothing to show, so the activity closes.
        if (imageIds == null || imageIds.size() <= 0) {
            finish();
            return;
        }
        gifView = findViewById(R.id.iv_movie_gif);
        animView = findViewById(R.id.iv_gif);
        loadingBar = findViewById(R.id.pb_loading);

        shareButton = findViewById(R.id.btn_share);
        cancelButton = findViewById(R.id.btn_cancel);

        loadingBar.setVisibility(View.VISIBLE);

        shareButton.setOnClickListener(GifPictureActivity.this);
        cancelButton.setOnClickListener(GifPictureActivity.this);

        // Only the first id is displayed; any further ids are ignored.
        loadTask = new LoadGifTask(imageIds.get(0));
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the task first so a late result does not touch views, then stops and frees the movie
     * view, the animation view and the player if it was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancelLoad();
        }

        if (gifView != null) {
            gifView.stopMovie();
            gifView.releaseMovie();
        }

        if (animView != null) {
            animView.stopAnimation();
            animView.clear();
        }

        if (gifPlayer != null) {
            gifPlayer.cleanup();
        }

        if (imageView != null)
            imageView.setImageDrawable(null);
    }
}
