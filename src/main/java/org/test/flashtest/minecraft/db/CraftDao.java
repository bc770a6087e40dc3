/*
 * Stores CraftModel records in one table, whose schema is defined here and created by
 * CraftDbControl. Every call uses the SQLiteDatabase taken from the control at construction, so
 * the control must already be open then. Most methods do nothing, or return false or an empty
 * list, when the control is null or closed. Insert acts as an upsert: Exist finds the row and
 * fills item._id, which Update then uses as its key.
 */
package org.test.flashtest.minecraft.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.LogUtil;

public class CraftDao {
	public static final String DB_TABLE_NAME     = "TB_CRAFT_SEARCH_RESULT";

	public static final String DB_FIELD_ID         = "_id";
	public static final String DB_FIELD_INSERTDATE = "insertDate";
	public static final String DB_FIELD_FILEPATH   = "filePath";
	public static final String DB_FIELD_FILEDATE   = "fileDate";
	public static final String DB_FIELD_FILESIZE   = "fileSize";
	public static final String DB_FIELD_LEVELINFO  = "levelInfo";
	public static final String DB_FIELD_ISMAPFILE  = "isMapFile";

	/**
	 * filePath carries no UNIQUE constraint, so the schema itself allows several rows for one
	 * path.
	 */
	public static final String DB_CREATE_TABLE
		= String.format("CREATE TABLE %s (%s integer not null primary key autoincrement, "
					+ " %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, "
					+ " %s TEXT, %s INTEGER "
					+ ") ;", DB_TABLE_NAME
					, DB_FIELD_ID, DB_FIELD_INSERTDATE, DB_FIELD_FILEPATH
					, DB_FIELD_FILEDATE, DB_FIELD_FILESIZE
					, DB_FIELD_LEVELINFO, DB_FIELD_ISMAPFILE);
	
	CraftDbControl dbControl;
	SQLiteDatabase database;

	public CraftDao(CraftDbControl dbConn){
		this.dbControl = dbConn;
		if ( this.dbControl != null ) {
			this.database = this.dbControl.GetDB();
		}
	}

	public boolean Delete(CraftModel item) {
		if ( dbControl == null )       return false;
		if ( dbControl.IsOpen() == false )  return false;

		this.database.delete(DB_TABLE_NAME, DB_FIELD_ID + "=" + item._id, null);

		return true;
	}

	public void DeleteAll()
	{
		if ( dbControl == null )         return;
		if ( dbControl.IsOpen() == false )  return;

		this.database.delete(DB_TABLE_NAME, null, null);

		return;
	}

	/**
	 * Trims the table to maxSize by deleting the rows with the smallest insertDate. For example,
	 * with 120 rows and maxSize 100 the LIMIT is 20. Nothing happens at or below maxSize.
	 */
	public void DeleteForOverSize(final int maxSize)
	{
		if ( dbControl == null )         return;
		if ( dbControl.IsOpen() == false )  return;

		int totalCount = GetTotalCount();
		if ( totalCount > maxSize ) {
			database.execSQL("DELETE FROM " + DB_TABLE_NAME + " WHERE " + DB_FIELD_ID
					+ " IN ( SELECT " + DB_FIELD_ID + " FROM " + DB_TABLE_NAME
					+ " ORDER BY " + DB_FIELD_INSERTDATE + " ASC "
					+ " LIMIT " + (totalCount - maxSize)
					+ ");");
		}

		return;
	}

	/**
	 * Looks up by _id when it is positive, otherwise by filePath. On a match the found _id is
	 * written into item, which lets Insert update that row by id. A failed query logs the error
	 * and returns false.
	 */
	public boolean Exist(CraftModel item)
	{
		if ( dbControl == null )         return false;
		if ( dbControl.IsOpen() == false )  return false;

		Cursor cursor = null;
		int count = 0;
		try {
			if ( item._id > 0 ) {
				cursor = this.database.query(true
						, DB_TABLE_NAME, new String[] {DB_FIELD_ID}
						, DB_FIELD_ID + " = ?"
						, new String[] { String.valueOf(item._id) }
						, null, null, null, null);
			} else {
				cursor = this.database.query(true
											, DB_TABLE_NAME, new String[] {DB_FIELD_ID}
											, DB_FIELD_FILEPATH + " = ?"
											, new String[] {item.filePath}
											, null
											, null, null, null);
			}
			count = cursor.getCount();
			if ( count > 0 ) {
				// a failure while reading the id still counts as existing
				try {
					if ( cursor.moveToFirst() ) {
						item._id = cursor.getInt(cursor.getColumnIndexOrThrow(DB_FIELD_ID));
					}
				}
				catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
		catch (Exception e) {
			LogUtil.e(e);
			count = 0;
		}
		finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		if ( count > 0 ) {
			return true;
		}
		return false;
	}

	/**
	 * All three of path, file date and size must match, passed as string arguments. Returns a
	 * model filled from the first matching row, or null when nothing matches or the query throws.
	 */
	public CraftModel Get(CraftModel item)
	{
		Cursor cursor = null;
		CraftModel result = null;
		String[] targetField = { item.filePath, String.valueOf(item.fileDate)
				, String.valueOf(item.fileSize) };
		try {
			cursor = this.database.query(DB_TABLE_NAME, null
					, DB_FIELD_FILEPATH    + " = ? AND "
					+ DB_FIELD_FILEDATE    + " = ? AND "
					+ DB_FIELD_FILESIZE    + " = ?", targetField
					, null, null, null, null);
			if ( cursor.moveToFirst() ) {
				result = new CraftModel();
				result.setCursor(cursor);
			}
		}
		catch (Exception e) {
			LogUtil.e(e);
		}
		finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return result;
	}

	public List<CraftModel> GetList()
	{
		List<CraftModel> list = new ArrayList<CraftModel>();
		if ( dbControl == null )         return list;
		if ( dbControl.IsOpen() == false )  return list;

		Cursor cursor = null;
		try
		{
			cursor = this.database.query(DB_TABLE_NAME, null, null
											, null, null, null, null, null);
			// Starting before the first row, moveToNext visits every row, so an empty table gives
			// an empty list.
			while ( cursor.moveToNext() == true ) {
				CraftModel item = new CraftModel();
				item.setCursor(cursor);

				list.add(item);
			}
		}
		catch (Exception e)
		{
			LogUtil.e(e);
		}
		finally
		{
			if ( cursor != null ) {
				cursor.close();
			}
		}
		return list;
	}

	public int GetTotalCount()
	{
		Cursor cursor = null;
		int intResult = 0;
		try {
			// Counts by fetching the whole table and reading the cursor's count; returns 0 if the
			// query throws.
			cursor = this.database.query(DB_TABLE_NAME, null, null
											, null, null, null, null, null);
			intResult = cursor.getCount();
		}
		catch (Exception e) {
			LogUtil.e(e);
		}
		finally
		{
			if ( cursor != null ) {
				cursor.close();
			}
		}

		return intResult;
	}

	public boolean Insert(CraftModel item) {
		if ( dbControl == null )         return false;
		if ( dbControl.IsOpen() == false )  return false;

		// Exist may overwrite item._id with the id of a row with the same path, so a known path
		// updates that row instead of adding another.
		if ( this.Exist(item) == true ) {
			return Update(item);
		} else {
			// insert returns -1 on failure, otherwise the new row id.
			return ( database.insert(DB_TABLE_NAME, null, item.toValues()) >= 0 );
		}
	}

	public boolean Update(CraftModel item) {
		if ( dbControl == null )         return false;
		if ( dbControl.IsOpen() == false )  return false;
		String where = DB_FIELD_ID + " = ?";
		String[] whereArg = { String.valueOf(item._id) };
		long change = -1;
		try {
			change = database.update(DB_TABLE_NAME, item.toValues(), where, whereArg);
		}
		catch (Exception e) {
			LogUtil.e(e);
		}

		// False when no row has item._id or the update throws.
		return ( change > 0 );
	}

}
