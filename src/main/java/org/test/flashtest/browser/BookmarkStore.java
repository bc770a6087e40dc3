package org.test.flashtest.browser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The browser's folder bookmarks (path and name), in the database "bookmark.db". The browser's
 * command bar switches to its bookmark button while the store holds any.
 */
public class BookmarkStore extends SQLiteOpenHelper {
    public BookmarkStore(Context context) {
        super(context, "bookmark.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmark (path TEXT PRIMARY KEY, name TEXT, added INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds a bookmark, or renames the one the path already has; false when it could not be
     * written.
     */
    public synchronized boolean applyChange(String path, String name) {
        ContentValues v = new ContentValues();
        v.put("path", path);
        v.put("name", name);
        v.put("added", System.currentTimeMillis());
        return getWritableDatabase().insertWithOnConflict("bookmark", null, v, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public synchronized int getCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM bookmark", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * The bookmarks, oldest first, as {name, path} pairs.
     */
    public synchronized ArrayList<String[]> getAll() {
        ArrayList<String[]> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name, path FROM bookmark ORDER BY added", null)) {
            while (c.moveToNext()) {
                list.add(new String[]{c.getString(0), c.getString(1)});
            }
        }
        return list;
    }

    public synchronized void remove(String path) {
        getWritableDatabase().delete("bookmark", "path = ?", new String[]{path});
    }
}
