package dateutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The events saved from the date calculator: a name with the calculation it was saved from
 * (start and end date texts, the day text, weeks, months, and whether each date was "today").
 */
public class EventStore extends SQLiteOpenHelper {
    private static final String TABLE = "events";

    public EventStore(Context context) {
        super(context, "datecalc_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, start_date TEXT,"
                + " end_date TEXT, days TEXT, weeks INTEGER, months INTEGER, start_today INTEGER, end_today INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public long addEvent(String name, String startDate, String endDate, String days, int weeks, int months,
            boolean startToday, boolean endToday) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("start_date", startDate);
        values.put("end_date", endDate);
        values.put("days", days);
        values.put("weeks", weeks);
        values.put("months", months);
        values.put("start_today", startToday ? 1 : 0);
        values.put("end_today", endToday ? 1 : 0);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /** Every event, oldest first, with the columns name, start_date, end_date and days. */
    public Cursor queryAll() {
        return getReadableDatabase().query(TABLE, new String[]{"_id", "name", "start_date", "end_date", "days"},
                null, null, null, null, "_id");
    }
}
