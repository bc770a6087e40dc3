/*
 * Column names and the CREATE TABLE statement for the saved FTP servers table, so SQL and
 * row-reading code can share these constants.
 */
package app.ftp.schema;

/**
 * The saved FTP servers of FtpDatabase: one row a server, with what a connection needs.
 */
public class FtpServerInfoTable {
    public static final String TABLE = "TB_FTP_SERVER_INFO";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String ENCODING = "encoding";
    public static final String PASSIVE = "passive";
    public static final String START_FOLDER = "start_folder";

    /**
     * Only host is NOT NULL. An insert that omits port, encoding or passive stores 21, 'UTF-8' or
     * 1, and passive is an integer flag.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + NAME + " TEXT, " + HOST + " TEXT NOT NULL, " + PORT + " INTEGER DEFAULT 21, " + USER + " TEXT, "
            + PASSWORD + " TEXT, " + ENCODING + " TEXT DEFAULT 'UTF-8', " + PASSIVE + " INTEGER DEFAULT 1, "
            + START_FOLDER + " TEXT)";
}
