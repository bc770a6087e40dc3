/*
 * Opens and closes one SQLite database file through a private SQLiteOpenHelper, which creates the
 * CraftDao table on first use and drops and recreates it on a version change. OpenDB must succeed
 * before GetDB returns a usable handle, and CraftDao reads that handle only once, when it is
 * constructed.
 */
package org.test.flashtest.minecraft.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CraftDbControl
{
	private final String DB_FILE_NAME	= "CraftDbCtrl.db";
	private final int	 DB_VERSION		= 1;

	private CraftDbHelper		m_DBHelper	= null;
	private SQLiteDatabase		m_DB		= null;
	private Context				m_ParentContext;

	public CraftDbControl(Context context) {
		m_ParentContext = context;
	}

	public void CloseDB() {
		if ( !IsOpen() ) {
			return;
		}
		m_DBHelper.close();
		m_DBHelper = null;
		m_DB.close();
		m_DB = null;
	}

	public SQLiteDatabase GetDB() {
		return m_DB;
	}

	public boolean IsOpen() {
		if ( m_DBHelper != null && m_DB != null && m_DB.isOpen() ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns this when a database is open, reusing one already open. It returns null with both
	 * fields cleared when the context is missing, no open database results, or SQLException is
	 * thrown.
	 */
	public CraftDbControl OpenDB() {
		if ( m_ParentContext == null ) return null;
		try {
			if ( IsOpen() == false ) {
				m_DBHelper = new CraftDbHelper(m_ParentContext);
				m_DB = m_DBHelper.getWritableDatabase();
				if ( m_DB != null ) {
					if ( !m_DB.isOpen() ) {
						m_DBHelper = null;
						m_DB = null;
						return null;
					}
				} else {
					m_DBHelper = null;
					return null;
				}
			}
		} catch (SQLException ex) {
			m_DBHelper = null;
			m_DB = null;
			return null;
		}
		return this;
	}

	private class CraftDbHelper extends SQLiteOpenHelper
	{
		public CraftDbHelper(Context context) {
			super(context, DB_FILE_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CraftDao.DB_CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change discards all stored rows rather than migrating them.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", CraftDao.DB_TABLE_NAME));
			onCreate(db);
		}
	}
}
