package cl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The ruler's saved measurements: table Measurements with one row a save (date in RFC 2445 form,
 * the two lengths as formatted text and their units). The ids grow with every insert, so the
 * newest rows are the ones with the highest _id.
 */
public class MeasurementDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ruler_measurements.db";
    private static final int DATABASE_VERSION = 1;

    public MeasurementDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Measurements (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, x TEXT, y TEXT, units TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Measurements");
        onCreate(db);
    }
}
