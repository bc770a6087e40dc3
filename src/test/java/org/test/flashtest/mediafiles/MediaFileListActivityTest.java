/*
 * Robolectric tests for MediaFileListActivity, opened through extras in its intent. One test lists
 * the photos of the shadow media library, and the other runs the search page against files on the
 * storage. register enters a row into the shadow MediaStore and writes the bytes at the path the
 * library reports for it, while write puts plain files straight on disk. The lists fill in later,
 * so waitFor polls a condition while running the main looper. sorted reads the adapter's items in
 * name order so the checks don't depend on row order.
 */
package org.test.flashtest.mediafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import storage.StorageUtil;

@RunWith(RobolectricTestRunner.class)
public class MediaFileListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StorageUtil.refreshStorages();   // this test's storage
    }

    /** The storage panel's photo button: the media library's pictures, not its text file; a tap opens one. */
    @Test
    public void photoListShowsThePicturesOfTheMediaLibrary() throws Exception {
        // Two pictures go into the images table and a text file into the files table; the photo
        // list is expected to show only the two pictures.
        registerPicture("beach.png");
        registerPicture("cat.png");
        register(MediaStore.Files.getContentUri("external"), "Documents/", "notes.txt", "text/plain",
                "shopping".getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(app, MediaFileListActivity.class);
        // The category is passed as the enum's ordinal, an int.
        intent.putExtra("media_type", MediaType.MediaCategory.Photo.ordinal());
        MediaFileListActivity activity = Robolectric.buildActivity(MediaFileListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // Waiting for exactly two rows also shows that the text file was left out.
        waitFor(() -> list.getAdapter().getCount() == 2);
        List<String> names = sorted(list.getAdapter());   // the media library names the files it is given
        assertTrue(names.toString(), names.get(0).startsWith("beach") && names.get(1).startsWith("cat"));
        assertEquals(activity.getString(R.string.photo), activity.getSupportActionBar().getTitle().toString());

        shadowOf(list).performItemClick(0);
        // The tap starts a VIEW intent typed image/png, the type the row was registered with.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
    }

    /** The start page's search item: a part of a name finds the file on the storage; an empty word is refused. */
    @Test
    public void searchFindsFilesByPartOfTheirNameAndRefusesAnEmptyWord() throws Exception {
        // The first storage path StorageUtil reports; the search is expected to look there.
        File storage = new File(StorageUtil.getStoragePaths(true).get(0));
        // "day-pl" below matches "Holiday-Plan.txt" only if case is ignored, since the name holds
        // "day-Pl"; budget.txt must not match.
        write(new File(storage, "Download/trip/Holiday-Plan.txt"));
        write(new File(storage, "Documents/budget.txt"));

        Intent intent = new Intent(app, MediaFileListActivity.class);
        intent.putExtra("go_search_page", true);
        MediaFileListActivity activity = Robolectric.buildActivity(MediaFileListActivity.class, intent).setup().get();
        EditText word = activity.findViewById(R.id.inputEt);
        // Two spaces must count as an empty word, so the input is trimmed before the check, and no
        // search service is started.
        word.setText("  ");
        activity.findViewById(R.id.okBtn).performClick();
        assertEquals(activity.getString(R.string.fullsearch_msg_input_word), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        word.setText("day-pl");
        activity.findViewById(R.id.okBtn).performClick();
        Intent search = shadowOf(app).getNextStartedService();   // the system starts the service
        // Started services don't run on their own under Robolectric, so the service is built from
        // the captured intent and given a start command with flags 0 and start id 1.
        Robolectric.buildService(FullSearchService.class, search).create().startCommand(0, 1);
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Exactly one match is expected: the file in Download/trip.
        assertEquals(Arrays.asList("Holiday-Plan.txt"), sorted(list.getAdapter()));
    }

    private void registerPicture(String name) throws Exception {
        // A 40 by 30 opaque bitmap compressed to PNG gives real image bytes for the media library
        // to hold.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        register(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/", name, "image/png", png.toByteArray());
    }

    /** Enters a file into the shadow media library, which names its path, and writes it there. */
    private void register(Uri table, String folder, String name, String mime, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // insert returns the row's content URI, which the query below reads back.
        Uri uri = app.getContentResolver().insert(table, values);
        // The DATA column holds the file path the shadow library gave the row; the file is written
        // there so that it exists on disk.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            // The folder the library named may not exist yet.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        }
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The file holds its own name, so it is not empty.
            out.write(file.getName().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static List<String> sorted(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        // Passing null sorts by natural String order.
        names.sort(null);
        return names;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for up to 60 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Each round runs the main looper's queued work, so results posted from other threads
            // reach the adapter, then sleeps 10 ms to let those threads go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last run of the looper comes before the final check, which fails with "timed out" if
        // the condition still doesn't hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.call());
    }
}
