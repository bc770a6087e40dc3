/*
 * Wraps a SQLiteOpenHelper that creates the FTP server-info table, and keeps one writable
 * SQLiteDatabase open between open() and close(). open() builds the helper only when isOpen() is
 * false. It returns this on success or null on any failure, leaving both fields null so a later
 * open() can try again. Callers should check open()'s result before calling getDatabase(), which
 * returns null while closed.
 */
package app.ftp.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.ftp.schema.FtpServerInfoTable;

public class FtpDatabase {

    private final String databaseName = "FtpClient.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops and rebuilds the
     * table, so stored server rows are lost.
     */
    private final int databaseVersion = 3;
    private Context context;
    private OpenHelper helper = null;
    private SQLiteDatabase database = null;


    public FtpDatabase(Context context) {
        this.context = context;
    }

    /**
     * Does nothing unless isOpen() holds; afterwards both fields are null, so getDatabase()
     * returns null until open() succeeds again.
     */
    public void close() {
        if (isOpen()) {
            helper.close();
            helper = null;
            database.close();
            database = null;
        }
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    public boolean isOpen() {
        if ((helper != null) && (database != null) && (database.isOpen()))
            return true;

        return false;
    }

    public FtpDatabase open() {
        if (context == null) return null;

        try {
            if (isOpen() == false) {
                helper = new OpenHelper(context);
                database = helper.getWritableDatabase();
                if (database == null) {
                    helper = null;
                    return null;
                }

                if (database.isOpen() == false) {
                    helper = null;
                    database = null;
                    return null;
                }
            }

            return this;
        } catch (SQLException e) {
            helper = null;
            database = null;
            return null;
        }
    }


    private class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, databaseName, null, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(FtpServerInfoTable.CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            String sql = String.format("DROP TABLE IF EXISTS %s", "TB_FTP_SERVER_INFO");
            db.execSQL(sql);
            onCreate(db);
        }
    }

}
