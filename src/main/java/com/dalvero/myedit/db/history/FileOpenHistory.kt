/*
 * A row of the editor's file-open history and the SQLite helper that holds the table (one row per
 * path: opening a path again replaces its row).
 */
package com.dalvero.myedit.db.history

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

data class FileOpenHistory(val id: Long, val filePath: String, val openTime: Long) {
    companion object {
        fun create(filePath: String) = FileOpenHistory(0, filePath, System.currentTimeMillis())
    }
}

class FileOpenHistoryDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "file_open_history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE file_open_history (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "file_path TEXT NOT NULL UNIQUE, open_time INTEGER NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile
        private var INSTANCE: FileOpenHistoryDbHelper? = null

        fun getInstance(context: Context): FileOpenHistoryDbHelper =
            INSTANCE ?: synchronized(this) { INSTANCE ?: FileOpenHistoryDbHelper(context.applicationContext).also { INSTANCE = it } }
    }
}
