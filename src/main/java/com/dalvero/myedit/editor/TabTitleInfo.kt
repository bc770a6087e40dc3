/*
 * What a tab shows: its file's name and path, whether the text differs from the saved file, and
 * whether its session was replaced since the title was last drawn. The session itself is the one
 * FileSessionBuffer holds for the tab's stableId.
 */
package com.dalvero.myedit.editor

import com.dalvero.myedit.db.FileSession
import com.dalvero.myedit.db.FileSessionBuffer

class TabTitleInfo(
    val stableId: Int,
    var fileName: String,
    var filePath: String?,
) {
    var isModified = false
    var hasExternalChange = false

    val session: FileSession?
        get() = FileSessionBuffer.get(stableId)

    val sessionId: String?
        get() = session?.id

    val isUntitledDocument: Boolean?
        get() = session?.isUntitledDocument
}
