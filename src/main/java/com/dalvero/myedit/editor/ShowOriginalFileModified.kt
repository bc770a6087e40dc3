/*
 * Reacts to the original file changing on disk. If the file is gone, the session becomes untitled
 * and is persisted on the IO dispatcher. In either case the text is then saved to the working
 * copy.
 */
package com.dalvero.myedit.editor

import com.dalvero.myedit.db.FileSession
import org.test.flashtest.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * 원본 파일이 에디터가 마지막으로 본 이후 변경되었을 때 실행되는 처리 로직입니다.
 * 원본이 없으면 세션을 제목없음 문서로 바꾼 뒤, 작업 복사본에 저장합니다.
 */
suspend fun showOriginalFileModified(fragment: EditorFragment, originalExists: Boolean, session: FileSession) {
    if (!originalExists) {
        // 제목 없음 처리
        LogUtil.d("EditorFragment", "분기: 파일 없음 - 제목없음 처리")

        session.isUntitledDocument = true
        // A random UUID gives the path a unique value that no longer refers to the missing file.
        session.originalPath = UUID.randomUUID().toString()

        // IO 디스패처에서 세션 DB 업데이트
        withContext(Dispatchers.IO) {
            fragment.sessionManager.updateSession(session)
            fragment.updateSession(fragment.stableId, session)
        }
    }

    fragment.saveToWorkingCopy()
}
