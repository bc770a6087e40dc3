/*
 * Closes a session, stops working-copy auto-save, then reopens the same original path with the
 * given encoding. The new session is returned through the ObjectRef for the caller to read
 * afterward.
 */
package com.dalvero.myedit.editor

import com.dalvero.myedit.db.FileSession
import kotlin.jvm.internal.Ref

/**
 * 현재 세션을 닫고 작업 복사본 자동 저장을 멈춘 뒤,
 * 원본 파일을 주어진 인코딩으로 다시 열어 그 세션을 [outcome]에 담습니다.
 */
internal suspend fun reopenSession(
    fragment: EditorFragment,
    session: FileSession,
    outcome: Ref.ObjectRef<FileSession>,
    encoding: String
) {
    fragment.sessionManager.closeSession(session)
    fragment.stopAutoSaveToWorkingCopy()
    outcome.element = fragment.sessionManager.openFile(session.originalPath, encoding)
}
