package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * The comic viewer's reading history (comic_history.db): one row a path, newest first.
 * getAllItems() reads all entries, deleteAllItems() deletes all, getItems(offset, count) reads a page of them.
 */
public class HistoryDao extends SQLiteOpenHelper {
    private static final String TABLE = "history";

    public HistoryDao(Context context) {
        super(context, "comic_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Records that path was opened now (an earlier entry of the same path moves to the top). */
    public synchronized void addItem(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** All entries, newest first. */
    public synchronized Vector<HistoryItem> getAllItems() {
        return query(null);
    }

    /** Deletes every entry. */
    public synchronized void deleteAllItems() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** count entries from offset, newest first. */
    public synchronized Vector<HistoryItem> getItems(int offset, int count) {
        return query(offset + "," + count);
    }

    private Vector<HistoryItem> query(String limit) {
        Vector<HistoryItem> items = new Vector<>();
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"path", "time"}, null, null, null, null,
                "time DESC, rowid DESC", limit)) {
            while (c.moveToNext()) {
                items.add(new HistoryItem(c.getString(0), c.getLong(1)));
            }
        }
        return items;
    }
}
