/*
 * One document of the editor: the original file (or, for an untitled document, a random name that
 * is no file) and the working copy in the app's files that holds the text being edited. The id is
 * derived from the original path, so opening the same path again finds the same session.
 * lastWorkingCopyUpdate is when the working copy was last brought in step with the original or
 * written; an original written after that (or deleted) counts as changed by another app.
 * hasWorkingCopy means the working copy holds text not yet saved to the original.
 */
package com.dalvero.myedit.db

import android.content.Context
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class FileSession(
    val id: String,
    var originalPath: String,
    val workingCopyPath: String,
    var encoding: String,
    var isUntitledDocument: Boolean = false,
    var cursorLine: Int = 0,
    var lastEditTime: Long = System.currentTimeMillis(),
    var lastWorkingCopyUpdate: Long = 0L,
    var hasWorkingCopy: Boolean = false,
) {
    val isModified: Boolean
        get() = hasWorkingCopy

    suspend fun isOriginalFileModifiedExternally(): Boolean = withContext(Dispatchers.IO) {
        val original = File(originalPath)
        !isUntitledDocument && (!original.exists() || original.lastModified() > lastWorkingCopyUpdate)
    }

    companion object {
        fun create(context: Context, originalPath: String, encoding: String): FileSession {
            val id = MessageDigest.getInstance("SHA-1").digest(originalPath.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val dir = File(context.filesDir, "working_copies").apply { mkdirs() }
            return FileSession(id, originalPath, File(dir, "$id.txt").absolutePath, encoding)
        }
    }
}
