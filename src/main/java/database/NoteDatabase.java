package database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import model.TextItem;

/**
 * The to-do notes shown by the to-do widgets and listed in their settings screen: one table of
 * texts, in the order they were written.
 */
public class NoteDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "notes";

    public NoteDatabase(Context context) {
        super(context, "todo_notes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Every note as a TextItem, oldest first. */
    public ArrayList<TextItem> loadAll() {
        ArrayList<TextItem> items = new ArrayList<TextItem>();
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"_id", "text"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                items.add(new TextItem(c.getLong(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return items;
    }

    public void delete(TextItem item) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(item.id)});
    }
}
