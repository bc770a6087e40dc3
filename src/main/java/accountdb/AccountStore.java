/*
 * Keeps SMB server accounts in a SQLite table through SQLiteOpenHelper. onCreate builds the table
 * when the database is first created. loadAll reads every row into ServerAccount objects ordered
 * by _id. save inserts or updates depending on the account's id, and remove deletes by id. The id
 * that save writes back after an insert is what later update and remove calls match on, so an
 * account whose id is still negative matches no stored row.
 */
package accountdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

import smbaccount.ServerAccount;

/**
 * The saved SMB server accounts, in the app's database "smb_accounts.db", in the order they were
 * added.
 */
public class AccountStore extends SQLiteOpenHelper {
    private static final String TABLE = "accounts";

    public AccountStore(Context context) {
        // Version 1 with a null CursorFactory; raising this number makes Android call onUpgrade,
        // which leaves the table as it is.
        super(context, "smb_accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps removed ids from being reused, so the _id order that loadAll sorts
        // by is the order of adding.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT,"
                + " share TEXT, domain TEXT, user TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Vector<ServerAccount> loadAll() {
        Vector<ServerAccount> list = new Vector<ServerAccount>();
        // Null columns select all of them; "_id" as orderBy sorts ascending, oldest account first.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                ServerAccount a = new ServerAccount();
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column
                // instead of reading at index -1.
                a.id = c.getLong(c.getColumnIndexOrThrow("_id"));
                a.name = c.getString(c.getColumnIndexOrThrow("name"));
                a.host = c.getString(c.getColumnIndexOrThrow("host"));
                a.share = c.getString(c.getColumnIndexOrThrow("share"));
                a.domain = c.getString(c.getColumnIndexOrThrow("domain"));
                a.user = c.getString(c.getColumnIndexOrThrow("user"));
                a.password = c.getString(c.getColumnIndexOrThrow("password"));
                list.add(a);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Adds a new account (id -1, which then gets its id) or updates a stored one.
     */
    public void save(ServerAccount a) {
        ContentValues v = new ContentValues();
        v.put("name", a.name);
        v.put("host", a.host);
        v.put("share", a.share);
        v.put("domain", a.domain);
        v.put("user", a.user);
        v.put("password", a.password);
        SQLiteDatabase db = getWritableDatabase();
        // Any negative id marks a new account. insert returns the new row id, or -1 on failure, in
        // which case the account stays new and a later save inserts again.
        if (a.id < 0) {
            a.id = db.insert(TABLE, null, v);
        } else {
            // If no row matches, for example after a remove, this changes nothing and adds no row.
            db.update(TABLE, v, "_id = ?", new String[]{String.valueOf(a.id)});
        }
    }

    public void remove(ServerAccount a) {
        getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(a.id)});
    }
}
