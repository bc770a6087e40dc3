/*
 * Previews a list of image paths and writes resized copies of them. onCreate gathers the starting
 * paths and the save folder; the resize button opens the file picker while the list is empty,
 * otherwise ResizeDialog, whose OK fills the public option fields before startResize runs.
 * startResize fixes the paths, size and folder, then works on the app executor, calling
 * resizeImage for each file and reporting with a toast on the UI thread. PreviewAdapter reads the
 * same paths list, so picker additions show after notifyDataSetChanged.
 */
package org.test.flashtest.resizeimg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.imageresize2.ImageInfo;
import app.imageresize2.ResizeDialog;
import callback.ResultCallback;
import mediastore.MediaStoreUtil;

/**
 * The image resizer: previews the images it is given (extra "imagepath", or the paths a caller put
 * into pendingPaths with extra "hasImagePash", or, given none, those chosen in the file picker),
 * lets ResizeDialog choose size, fit mode and save folder, then writes a resized copy of each image
 * into workingDir.
 */
public class ImagePreViewActivity extends MyAppCompatActivity {

    /** Filled by a caller just before it starts this screen with "hasImagePash" set. */
    public static final List<String> pendingPaths = new ArrayList<String>();

    /**
     * Indexed by sizeOption: 0 to 4 pick these width x height boxes, e.g. 2 gives 640x480, and any
     * larger value uses customWidth x customHeight.
     */
    private static final int[][] PRESET_SIZES = {{160, 120}, {320, 240}, {640, 480}, {800, 600}, {1024, 768}};

    // written by ResizeDialog on OK
    public int sizeOption = 2;
    public int fitOption = ResizeDialog.RESIZEOPT_FIT_MAX_SIZE;
    public int customWidth = 640;
    public int customHeight = 480;
    /**
     * Empty until a path is known: onCreate takes the first path's folder, and the picker sets it
     * on the first pick only.
     */
    public String workingDir = "";
    public boolean saveToMediaStore = false;

    private final ArrayList<String> paths = new ArrayList<String>();
    private final PreviewAdapter adapter = new PreviewAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview_activity);
        setTitle(R.string.img_res_title);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("hasImagePash", false)) {
            // The shared list is emptied after copying, so the next caller starts from an empty
            // list instead of adding to these paths.
            paths.addAll(pendingPaths);
            pendingPaths.clear();
        } else if (intent.getStringExtra("imagepath") != null) {
            paths.add(intent.getStringExtra("imagepath"));
        }
        if (!paths.isEmpty()) {
            workingDir = new File(paths.get(0)).getParent();
        }

        ListView listView = (ListView) findViewById(R.id.imageLv);
        listView.setEmptyView(findViewById(R.id.emptyTv));
        listView.setAdapter(adapter);
        findViewById(R.id.resizeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no images yet the button opens the file picker at the external storage root
                // instead.
                if (!paths.isEmpty()) {
                    showResizeDialog();
                } else {
                    chooseImages(Environment.getExternalStorageDirectory().getAbsolutePath());
                }
            }
        });
    }

    /** Each image chosen joins the list, and the picker opens again in its folder until it is cancelled. */
    private void chooseImages(String startPath) {
        CmdBrowserDialog.showDialog(this, getString(R.string.file_opens), startPath, CmdBrowserDialog.MODE_FILE, "",
                false, new ResultCallback<String[]>() {
                    @Override
                    public void run(String[] arg) {
                        // A cancelled pick, or a file whose media type fails this check, returns
                        // before chooseImages is called again, which is what ends the picker loop.
                        if (arg == null || (FileUtil.getMediaTypeOfFileName(arg[0]) & 0xF0) != 16) {
                            return;
                        }
                        // Picking the same file twice adds it once, but still reopens the picker.
                        if (!paths.contains(arg[0])) {
                            paths.add(arg[0]);
                            adapter.notifyDataSetChanged();
                        }
                        String folder = new File(arg[0]).getParent();
                        if (workingDir.length() == 0) {
                            workingDir = folder;
                        }
                        chooseImages(folder);
                    }
                });
    }

    private void showResizeDialog() {
        ResizeDialog.create(this, getString(R.string.img_res_title), workingDir, customWidth, customHeight,
                sizeOption, fitOption, saveToMediaStore, new ResultCallback<Boolean[]>() {
                    @Override
                    public void run(Boolean[] result) {
                        // Only an OK (a true first element) starts resizing; a null or false
                        // result leaves the list and options as they were.
                        if (result != null && result[0]) {
                            startResize();
                        }
                    }
                });
    }

    private void startResize() {
        // The size, folder and path list are captured before the worker starts, so later picks do
        // not change this batch.
        final int[] size = sizeOption < PRESET_SIZES.length ? PRESET_SIZES[sizeOption]
                : new int[]{customWidth, customHeight};
        final File dir = new File(workingDir);
        final ArrayList<String> sources = new ArrayList<String>(paths);
        ImageViewerApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                dir.mkdirs();
                int done = 0;
                for (String path : sources) {
                    try {
                        // A failing image is logged and skipped so the rest still go on; done
                        // counts only the images written, and registered when asked.
                        File out = resizeImage(ImagePreViewActivity.this, new File(path), dir, size[0], size[1], fitOption);
                        if (saveToMediaStore) {
                            MediaStoreUtil.insertImage(getContentResolver(), out.getName(), out,
                                    System.currentTimeMillis(), new ImageInfo(out));
                        }
                        done++;
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                // Success needs every image: one failure out of five shows the failure message
                // even though four files were written.
                final String msg = done == sources.size()
                        ? getString(R.string.img_res_msg_resized, done, dir.getAbsolutePath())
                        : getString(R.string.img_res_msg_fail_resize);
                // Toasts are shown from the UI thread, while this code runs on the executor.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(ImagePreViewActivity.this, msg, Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    /**
     * Writes src scaled to width x height into dir as name_WxH.ext: FIT_EXACTLY stretches to the
     * box, FIT_MAX_SIZE keeps the aspect inside the box, FIT_TO fills the box and crops the centre.
     */
    private static File resizeImage(Context context, File src, File dir, int width, int height, int fit) throws Exception {
        // Decoded with the box as a size hint; null, for a file that does not decode as an image,
        // becomes an exception that startResize logs.
        Bitmap bm = BitmapUtil.decodeUpright(context, src.getAbsolutePath(), width, height);
        if (bm == null) {
            throw new IllegalArgumentException("not an image: " + src);
        }
        int w = bm.getWidth(), h = bm.getHeight();
        Bitmap out;
        if (fit == ResizeDialog.RESIZEOPT_FIT_MAX_SIZE) {
            // Example: a 1000x500 bitmap into 640x480 gives s = min(0.64, 0.96) = 0.64, so
            // 640x320; Math.max keeps each side at least 1 pixel.
            float s = Math.min((float) width / w, (float) height / h);
            out = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
        } else if (fit == ResizeDialog.RESIZEOPT_FIT_TO) {
            // Example: 1000x500 into 640x480 gives s = 0.96, a centred 667x500 crop starting at x
            // 166, then scaled to exactly 640x480.
            float s = Math.max((float) width / w, (float) height / h);
            int cw = Math.min(w, Math.round(width / s)), ch = Math.min(h, Math.round(height / s));
            Bitmap crop = Bitmap.createBitmap(bm, (w - cw) / 2, (h - ch) / 2, cw, ch);
            out = Bitmap.createScaledBitmap(crop, width, height, true);
        } else {
            out = Bitmap.createScaledBitmap(bm, width, height, true);
        }

        String name = src.getName();
        int dot = name.lastIndexOf('.');
        // A leading dot, as in ".hidden", counts as no extension, so the whole name is the base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        // Only png stays PNG; any other extension, or none, is written as JPEG with a .jpg name,
        // e.g. Photo.JPEG becomes Photo_640x320.jpg. The name uses the output's real size, so the
        // same source at the same size overwrites the earlier copy.
        if (ext.equals("png")) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            ext = "jpg";
        }
        File file = new File(dir, base + "_" + out.getWidth() + "x" + out.getHeight() + "." + ext);
        OutputStream os = new FileOutputStream(file);
        try {
            // Quality 90 applies to JPEG (PNG ignores it); the stream is closed even when compress
            // throws.
            out.compress(format, 90, os);
        } finally {
            os.close();
        }
        return file;
    }

    private class PreviewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.image_preview_item, parent, false);
            // The row shows the full path and a thumbnail decoded with size 128 each time the row
            // is bound; nothing is cached.
            String path = paths.get(position);
            ((TextView) view.findViewById(R.id.nameTv)).setText(path);
            ((ImageView) view.findViewById(R.id.thumbIv)).setImageBitmap(
                    BitmapUtil.decodeThumbnail(ImagePreViewActivity.this, path, 128));
            return view;
        }
    }
}
