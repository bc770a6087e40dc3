package com.dalvero.myedit.editor

import com.dalvero.myedit.db.FileSession

/**
 * 원본 파일이 외부에서 변경되었는지 확인합니다 ([FileSession.isOriginalFileModifiedExternally]에 위임).
 */
internal suspend fun isModifiedFromExternal(session: FileSession): Boolean =
    session.isOriginalFileModifiedExternally()
