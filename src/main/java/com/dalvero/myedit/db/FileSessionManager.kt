/*
 * Keeps the editor's sessions in an SQLite table and their working copies in the app's files, so
 * that open documents and unsaved text survive the screen and the process. Opening a file copies
 * it into a new working copy, unless a session of that path still holds unsaved text, which is
 * then taken up again. Saving copies the working copy over the original. All calls block: callers
 * run them off the main thread where files are large.
 */
package com.dalvero.myedit.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

class FileSessionManager private constructor(context: Context) {
    private val appContext = context.applicationContext

    private val dbHelper = object : SQLiteOpenHelper(appContext, "myedit_sessions.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (id TEXT PRIMARY KEY, original_path TEXT NOT NULL, working_copy_path TEXT NOT NULL, " +
                    "encoding TEXT NOT NULL, is_untitled INTEGER NOT NULL, cursor_line INTEGER NOT NULL, " +
                    "last_edit_time INTEGER NOT NULL, last_working_copy_update INTEGER NOT NULL, " +
                    "has_working_copy INTEGER NOT NULL, last_open_time INTEGER NOT NULL)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * The most recently shown first.
     */
    val allSessions: List<FileSession>
        get() = query(null, null)

    fun getSessionById(id: String): FileSession? = query("id = ?", arrayOf(id)).firstOrNull()

    fun getSessionByOriginalPath(path: String): FileSession? = query("original_path = ?", arrayOf(path)).firstOrNull()

    fun createUntitledDocument(encoding: String): FileSession {
        val session = FileSession.create(appContext, UUID.randomUUID().toString(), encoding)
        session.isUntitledDocument = true
        File(session.workingCopyPath).writeBytes(ByteArray(0))
        insertSession(session)
        return session
    }

    fun openFile(originalPath: String, encoding: String): FileSession {
        if (!File(originalPath).isFile) throw FileNotFoundException(originalPath)
        getSessionByOriginalPath(originalPath)?.let {
            if (it.hasWorkingCopy && File(it.workingCopyPath).isFile) return it
        }
        val session = FileSession.create(appContext, originalPath, encoding)
        copyOriginalToWorkingCopy(session)
        insertSession(session)
        return session
    }

    fun reloadSessionFromOriginal(session: FileSession, encoding: String): FileSession {
        val reloaded = session.copy(encoding = encoding, hasWorkingCopy = false)
        copyOriginalToWorkingCopy(reloaded)
        updateSession(reloaded)
        return reloaded
    }

    fun saveToOriginal(session: FileSession) {
        val original = File(session.originalPath)
        File(session.workingCopyPath).copyTo(original, overwrite = true)
        session.hasWorkingCopy = false
        session.lastWorkingCopyUpdate = original.lastModified()
        updateSession(session)
    }

    fun insertSession(session: FileSession) {
        val values = values(session).apply { put("last_open_time", System.currentTimeMillis()) }
        dbHelper.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * A session that was closed meanwhile stays closed: only a stored row is changed.
     */
    fun updateSession(session: FileSession) {
        session.lastEditTime = System.currentTimeMillis()
        dbHelper.writableDatabase.update(TABLE, values(session), "id = ?", arrayOf(session.id))
    }

    fun updateLastOpenTime(sessionId: String) {
        val values = ContentValues().apply { put("last_open_time", System.currentTimeMillis()) }
        dbHelper.writableDatabase.update(TABLE, values, "id = ?", arrayOf(sessionId))
    }

    /**
     * The editor keeps its vertical scroll offset as the line; the column is not kept.
     */
    fun updateCursorPosition(sessionId: String, line: Int, column: Int) {
        val values = ContentValues().apply { put("cursor_line", line) }
        dbHelper.writableDatabase.update(TABLE, values, "id = ?", arrayOf(sessionId))
    }

    fun closeSession(session: FileSession) {
        dbHelper.writableDatabase.delete(TABLE, "id = ?", arrayOf(session.id))
        File(session.workingCopyPath).delete()
    }

    private fun copyOriginalToWorkingCopy(session: FileSession) {
        val original = File(session.originalPath)
        original.copyTo(File(session.workingCopyPath), overwrite = true)
        session.lastWorkingCopyUpdate = original.lastModified()
    }

    private fun values(session: FileSession) = ContentValues().apply {
        put("id", session.id)
        put("original_path", session.originalPath)
        put("working_copy_path", session.workingCopyPath)
        put("encoding", session.encoding)
        put("is_untitled", session.isUntitledDocument)
        put("cursor_line", session.cursorLine)
        put("last_edit_time", session.lastEditTime)
        put("last_working_copy_update", session.lastWorkingCopyUpdate)
        put("has_working_copy", session.hasWorkingCopy)
    }

    private fun query(selection: String?, args: Array<String>?): List<FileSession> =
        dbHelper.readableDatabase.query(TABLE, null, selection, args, null, null, "last_open_time DESC").use { c ->
            generateSequence { if (c.moveToNext()) session(c) else null }.toList()
        }

    private fun session(c: Cursor) = FileSession(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        originalPath = c.getString(c.getColumnIndexOrThrow("original_path")),
        workingCopyPath = c.getString(c.getColumnIndexOrThrow("working_copy_path")),
        encoding = c.getString(c.getColumnIndexOrThrow("encoding")),
        isUntitledDocument = c.getInt(c.getColumnIndexOrThrow("is_untitled")) != 0,
        cursorLine = c.getInt(c.getColumnIndexOrThrow("cursor_line")),
        lastEditTime = c.getLong(c.getColumnIndexOrThrow("last_edit_time")),
        lastWorkingCopyUpdate = c.getLong(c.getColumnIndexOrThrow("last_working_copy_update")),
        hasWorkingCopy = c.getInt(c.getColumnIndexOrThrow("has_working_copy")) != 0,
    )

    companion object {
        private const val TABLE = "file_session"

        @Volatile
        private var INSTANCE: FileSessionManager? = null

        fun getInstance(context: Context): FileSessionManager =
            INSTANCE ?: synchronized(this) { INSTANCE ?: FileSessionManager(context).also { INSTANCE = it } }
    }
}
