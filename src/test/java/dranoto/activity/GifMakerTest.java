/*
 * Runs the picture chooser and GIF editor end to end under Robolectric with native graphics,
 * backed by a fake media content provider and a shadowed media scanner that enters each scanned
 * file into it. setUp empties the shared rows and registers the provider before each test, and
 * picture() writes a solid 40x30 PNG and scans it, so ids follow creation order. The test picks
 * three pictures, checks the ids passed to the editor, drops a frame, saves, decodes the written
 * GIF with ImageIO, then hands the result back to the chooser. idleUntil polls while draining the
 * main looper, so work posted from other threads can land.
 */
package dranoto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GifMakerTest.SystemMediaScanner.class)
public class GifMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Stands for the device's media database: one table of pictures (_id, _data, mime_type). */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Each row is {id, path, mime type}; the list is static and shared, so setUp clears it,
         * and every access locks it because scan callbacks run on other threads.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE};
            List<String> all = List.of(columns);
            String[] shown = projection != null ? projection : columns;
            MatrixCursor cursor = new MatrixCursor(shown);
            // A single item URI such as .../external/images/media/5 has four path segments, so its
            // last segment selects one row; the three-segment collection URI leaves id null and
            // returns every row.
            String id = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
            synchronized (rows) {
                for (int i = rows.size() - 1; i >= 0; i--) {   // newest first
                    if (id == null || id.equals(String.valueOf(rows.get(i)[0]))) {
                        Object[] row = new Object[shown.length];
                        for (int c = 0; c < shown.length; c++) {
                            // Each requested column is found by its position among the three
                            // stored columns, so a projection can reorder or subset them.
                            row[c] = rows.get(i)[all.indexOf(shown[c])];
                        }
                        cursor.addRow(row);
                    }
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            synchronized (rows) {
                // Rows are never removed, so ids run 1, 2, 3 in insertion order; three pictures
                // and old.gif take 1 to 4.
                long id = rows.size() + 1;
                rows.add(new Object[]{id, values.getAsString(MediaStore.Images.Media.DATA), values.getAsString(MediaStore.Images.Media.MIME_TYPE)});
                // The returned URI is always under the external images collection, whatever URI
                // was passed in.
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Stands for the system's media scanner: enters a scanned file into the media database. */
    @Implements(MediaScannerConnection.class)
    public static class SystemMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                // Only the extension decides the type: a path ending in .gif is image/gif,
                // anything else image/png.
                values.put(MediaStore.Images.Media.MIME_TYPE, path.endsWith(".gif") ? "image/gif" : "image/png");
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (callback != null) {
                    // The callback runs on a new thread, not the main thread, which is why the
                    // test polls with idleUntil rather than idling once.
                    new Thread(() -> callback.onScanCompleted(path, uri)).start();
                }
            }
        }
    }

    @Before
    public void setUp() {
        FakeMediaStore.rows.clear();
        // Registering under the "media" authority routes resolver calls on MediaStore.Images URIs
        // to FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    private void picture(String name, int color) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With a null callback the row is entered at once, before this method returns.
        SystemMediaScanner.scanFile(RuntimeEnvironment.getApplication(), new String[]{file.getAbsolutePath()}, null, null);
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the final assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void tapPhoto(AdapterView<?> list, int position) {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position.
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.iv_photo).performClick();
    }

    @Test
    public void makesAGifOfThePickedPicturesInOrder() throws Exception {
        picture("red.png", Color.RED);        // id 1
        picture("green.png", Color.GREEN);    // id 2
        picture("blue.png", Color.BLUE);      // id 3
        File oldGif = tmp.newFile("old.gif");
        // old.gif becomes id 4 and is the one GIF the chooser should list at first.
        SystemMediaScanner.scanFile(RuntimeEnvironment.getApplication(), new String[]{oldGif.getAbsolutePath()}, null, null);

        Activity chooser = Robolectric.buildActivity(GifChooserActivity.class).setup().get();
        GridView grid = chooser.findViewById(R.id.rv_image);
        AdapterView<?> gifs = chooser.findViewById(R.id.rv_gif);
        // Both the adapter count and the laid-out children are awaited, since tapping needs the
        // child views to exist.
        idleUntil(() -> grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3);
        assertEquals(1, gifs.getAdapter().getCount());

        // the grid is newest first: blue, green, red; pick blue, red, green in that order
        tapPhoto(grid, 0);
        // Each pick is confirmed before the next tap, so the picks register in order.
        idleUntil(() -> grid.getChildAt(0).findViewById(R.id.tv_count).getVisibility() == View.VISIBLE);
        tapPhoto(grid, 2);
        idleUntil(() -> chooser.findViewById(R.id.vg_btn).getVisibility() == View.VISIBLE);
        tapPhoto(grid, 1);
        idleUntil(() -> "3".contentEquals(((android.widget.TextView) grid.getChildAt(1).findViewById(R.id.tv_count)).getText()));
        chooser.findViewById(R.id.btn_make_gif).performClick();
        Intent toEditor = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // Ids arrive in pick order: blue is 3, red 1, green 2.
        assertEquals(List.of("3", "1", "2"), toEditor.getStringArrayListExtra("image_ids"));

        // the editor: leave out the last frame (green), fastest speed, save
        GifEditActivity editor = Robolectric.buildActivity(GifEditActivity.class, toEditor).setup().get();
        AdapterView<?> frames = editor.findViewById(R.id.rv_image);
        idleUntil(() -> frames.getChildCount() == 3);
        // Position 2 in the editor is green, the third picked, so the saved frames should be 3
        // then 1.
        tapPhoto(frames, 2);
        // The frame delay checked below is 10, which in GIF's hundredths of a second is 100 ms.
        editor.<SeekBar>findViewById(R.id.sb_delay).setProgress(14);
        editor.findViewById(R.id.btn_done).performClick();
        idleUntil(editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(List.of("3", "1"), result.getStringArrayListExtra("selected_image_ids"));
        File gif = new File(result.getStringExtra("image_path"));
        assertTrue(gif.getName().startsWith("image__") && gif.getName().endsWith(".gif"));
        // The saved GIF is the fifth row the fake store received, after the three pictures and
        // old.gif.
        assertEquals("5", result.getStringExtra("image_id"));

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(gif.toPath())))) {
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            BufferedImage first = reader.read(0), second = reader.read(1);
            assertEquals(40, first.getWidth());
            assertEquals(30, first.getHeight());
            // The centre pixel of the 40x30 frame is sampled and alpha masked off: blue for frame
            // one, red for frame two, matching ids 3 and 1.
            assertEquals(0x0000FF, first.getRGB(20, 15) & 0xFFFFFF);
            assertEquals(0xFF0000, second.getRGB(20, 15) & 0xFFFFFF);
            // The delay is read from the GraphicControlExtension node of the first frame's native
            // GIF metadata tree.
            String delay = ((javax.imageio.metadata.IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0"))
                    .getElementsByTagName("GraphicControlExtension").item(0).getAttributes().getNamedItem("delayTime").getNodeValue();
            assertEquals("10", delay);
        }

        // back in the chooser the new GIF leads the list and the picks are cleared
        shadowOf(chooser).receiveResult(toEditor, Activity.RESULT_OK, result);
        // The list now holds old.gif and the new GIF.
        assertEquals(2, gifs.getAdapter().getCount());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.tv_comment).getVisibility());
    }
}
