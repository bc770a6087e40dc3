/*
 * Wraps the file_open_history SQLite table in one shared instance. Inserts turn a FileOpenHistory
 * into ContentValues. Reads query the table newest-first and turn each row back into an entity
 * through cursorToHistory. Deletes filter by id, path, time or age rank. Every write method is
 * synchronized on the single DAO instance, so two writes never overlap, while reads take no lock.
 */
package com.dalvero.myedit.db.history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

/**
 * 文件打开历史数据访问对象
 * 提供增删改查操作
 */
class FileOpenHistoryDao private constructor(context: Context) {

    /**
     * Comes from the helper's own singleton, so every DAO call reaches the same database.
     */
    private val dbHelper: FileOpenHistoryDbHelper = FileOpenHistoryDbHelper.getInstance(context)

    /**
     * 插入一条文件打开历史记录
     */
    @Synchronized
    fun insert(history: FileOpenHistory): Long {
        // replace() removes any existing row that conflicts with a unique constraint and inserts
        // the new one. It returns the new row id, or -1 on error.
        val db = dbHelper.writableDatabase
        // The entity's id is not written; only path and time are stored.
        val values = ContentValues().apply {
            put("file_path", history.filePath)
            put("open_time", history.openTime)
        }
        // 使用 REPLACE 插入记录
        return db.replace("file_open_history", null, values)
    }

    /**
     * 获取所有文件打开历史
     */
    fun getAll(): List<FileOpenHistory> {
        val db = dbHelper.readableDatabase
        // A null column list selects every column, which cursorToHistory needs, and open_time DESC
        // puts the newest row first.
        val cursor = db.query(
            "file_open_history",
            null,
            null,
            null,
            null,
            null,
            "open_time DESC"
        )

        val histories = mutableListOf<FileOpenHistory>()
        // use closes the cursor even if a row conversion throws.
        cursor.use {
            while (it.moveToNext()) {
                histories.add(cursorToHistory(it))
            }
        }
        return histories
    }

    /**
     * 根据文件路径获取文件打开历史
     */
    fun getByFilePath(filePath: String): List<FileOpenHistory> {
        val db = dbHelper.readableDatabase
        // The path is bound as an argument, so its characters never change the SQL, and only exact
        // matches come back.
        val cursor = db.query(
            "file_open_history",
            null,
            "file_path = ?",
            arrayOf(filePath),
            null,
            null,
            "open_time DESC"
        )

        val histories = mutableListOf<FileOpenHistory>()
        cursor.use {
            while (it.moveToNext()) {
                histories.add(cursorToHistory(it))
            }
        }
        return histories
    }

    /**
     * 获取最近打开的N条历史记录
     */
    fun getRecent(limit: Int): List<FileOpenHistory> {
        val db = dbHelper.readableDatabase
        // limit is passed as the SQL LIMIT text; with limit 20 and 150 rows, only the 20 newest
        // are returned.
        val cursor = db.query(
            "file_open_history",
            null,
            null,
            null,
            null,
            null,
            "open_time DESC",
            limit.toString()
        )

        val histories = mutableListOf<FileOpenHistory>()
        cursor.use {
            while (it.moveToNext()) {
                histories.add(cursorToHistory(it))
            }
        }
        return histories
    }

    /**
     * 删除一条文件打开历史记录
     */
    @Synchronized
    fun deleteById(id: Long): Int {
        val db = dbHelper.writableDatabase
        // Returns the number of rows removed, so 0 means no row had that id.
        return db.delete(
            "file_open_history",
            "id = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * 删除所有文件打开历史记录
     */
    @Synchronized
    fun deleteAll(): Int {
        val db = dbHelper.writableDatabase
        // A null where clause removes every row and still returns how many were deleted.
        return db.delete("file_open_history", null, null)
    }

    /**
     * 删除指定文件的历史记录
     */
    @Synchronized
    fun deleteByFilePath(filePath: String): Int {
        val db = dbHelper.writableDatabase
        return db.delete(
            "file_open_history",
            "file_path = ?",
            arrayOf(filePath)
        )
    }

    /**
     * 删除指定时间之前的历史记录
     */
    @Synchronized
    fun deleteOlderThan(timestamp: Long): Int {
        val db = dbHelper.writableDatabase
        // The comparison is strict, so a row whose open_time equals timestamp is kept.
        return db.delete(
            "file_open_history",
            "open_time < ?",
            arrayOf(timestamp.toString())
        )
    }

    /**
     * 获取历史记录数量
     */
    fun getCount(): Int {
        val db = dbHelper.readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM file_open_history",
            null
        )
        // COUNT(*) with no grouping yields one row; the 0 branch only covers a cursor that has
        // none.
        return cursor.use {
            if (it.moveToFirst()) {
                it.getInt(0)
            } else {
                0
            }
        }
    }

    /**
     * 删除最旧的N条历史记录
     */
    @Synchronized
    fun deleteOldestN(count: Int): Int {
        val db = dbHelper.writableDatabase
        // 先查询最旧的N条记录的ID
        val cursor = db.query(
            "file_open_history",
            arrayOf("id"),
            null,
            null,
            null,
            null,
            "open_time ASC",
            count.toString()
        )
        
        val ids = mutableListOf<Long>()
        cursor.use {
            while (it.moveToNext()) {
                ids.add(it.getLong(0))
            }
        }
        
        // With no ids there is nothing to delete, so 0 is returned without running a second
        // statement.
        if (ids.isNotEmpty()) {
            // The ids are Longs, so the inlined list holds only digits and commas, for example
            // "4,9,12".
            val idCondition = ids.joinToString(",") 
            return db.delete(
                "file_open_history",
                "id IN ($idCondition)",
                null
            )
        }
        return 0
    }

    /**
     * 将Cursor转换为FileOpenHistory实体
     */
    private fun cursorToHistory(cursor: Cursor): FileOpenHistory {
        // getColumnIndexOrThrow throws if a column is absent, so every caller's query must select
        // id, file_path and open_time.
        return FileOpenHistory(
            id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
            filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path")),
            openTime = cursor.getLong(cursor.getColumnIndexOrThrow("open_time"))
        )
    }

    companion object {
        @Volatile
        private var INSTANCE: FileOpenHistoryDao? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): FileOpenHistoryDao {
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the singleton from holding a shorter-lived Activity
                // context.
                INSTANCE ?: FileOpenHistoryDao(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
