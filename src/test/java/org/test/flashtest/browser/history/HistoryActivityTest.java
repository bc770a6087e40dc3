/*
 * Checks that HistoryActivity lists files from the media library, newest first, and opens a tapped
 * one through a view intent. A small content provider registered under the MediaStore authority
 * stands for that library and keeps rows in an in-memory SQLite table. The test inserts three real
 * temporary files through the content resolver, builds the activity, polls until the list fills,
 * then checks the order, the hidden empty view and the intent started for the first row.
 */
package org.test.flashtest.browser.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.dalvero.zipperplus7.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.browser.HistoryActivity;

import java.io.File;
import java.io.FileOutputStream;

import model.RecentFileItem;

/** Job 24: the media library's files, newest first, in HistoryActivity; a tap opens the file. */
@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Stands for the device's media library: one table (_data, _size, date_modified) that answers SQL queries. */
    public static class MediaLibrary extends ContentProvider {
        /**
         * Static, so the test-side insert and the activity's query reach the same table. Each
         * onCreate replaces it with a new empty in-memory database.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored. Projection, selection and sort order go straight to SQLite, so
            // the activity's newest-first order is SQLite's.
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI. SQLite's insert gives -1 on failure.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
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

    /**
     * Creates a real file of the given size and registers its absolute path, size and modification
     * time in seconds with the library.
     */
    private void register(String name, int bytes, long modifiedSeconds) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, bytes);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSeconds);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Test
    public void listsTheLibraryNewestFirstAndOpensATappedFile() throws Exception {
        // The provider must be set up before any register call, because the inserts go through the
        // content resolver.
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
        register("older.mp3", 10, 1_600_000_000L);
        register("newest.jpg", 30, 1_700_000_000L);
        register("middle.txt", 20, 1_650_000_000L);

        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Polls up to 3000 times, 20 ms apart, about a minute, idling the main looper each time so
        // the background load can deliver its rows.
        for (int i = 0; i < 3000 && list.getAdapter().getCount() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(3, list.getAdapter().getCount());
        String[] expected = {"newest.jpg", "middle.txt", "older.mp3"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((RecentFileItem) list.getAdapter().getItem(i)).name);
        }
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.emptyView).getVisibility());

        list.getAdapter().getView(0, null, list);   // the row works out the item's type
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Both a chooser that wraps the view intent and a direct view intent are accepted.
        Intent view = started.getAction().equals(Intent.ACTION_CHOOSER) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getType(), view.getType().startsWith("image/"));
        assertTrue(view.getData().toString(), view.getData().toString().endsWith("newest.jpg"));
    }
}
